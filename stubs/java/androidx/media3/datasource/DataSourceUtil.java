// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Helpers for reading data sources. */
public final class DataSourceUtil {
    private DataSourceUtil() {
    }

    /** Opens {@code dataSpec} on {@code source}, reads it (see {@link #readToEnd}) and closes the source. */
    public static byte[] read(DataSource source, DataSpec dataSpec, int limit) throws IOException {
        try {
            source.open(dataSpec);
            return readToEnd(source, limit);
        } finally {
            source.close();
        }
    }

    /** Reads the open {@code source} to its end or to {@code limit} bytes; returns the bytes read. */
    public static byte[] readToEnd(DataSource source, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while (out.size() < limit
                && (n = source.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
