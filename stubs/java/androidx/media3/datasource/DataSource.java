// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/** A source of bytes: open a {@link DataSpec}, read it, close it. */
public interface DataSource {
    /** Makes new data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the spec; returns the number of bytes that can be read, or a negative number if unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to {@code length} bytes; returns the count read or {@code C.RESULT_END_OF_INPUT}. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** The URI being read, or null when nothing is open. */
    Uri getUri();

    void close() throws IOException;
}
