// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads local files (file:// URIs and plain paths) itself and hands other URIs to an upstream source. */
public final class DefaultDataSource implements DataSource {
    private final DataSource upstream;
    private RandomAccessFile file;
    private DataSource current;
    private Uri uri;

    private DefaultDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Every scheme other than file goes to the upstream source in this stub, while the
        // library's DefaultDataSource reads asset, content, data and raw resource URIs with its
        // own sources.
        if (scheme != null && !scheme.equals("file")) {
            current = upstream;
            return upstream.open(dataSpec);
        }
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        uri = dataSpec.uri;
        file.seek(dataSpec.position);
        // A position past the end of the file gives 0 bytes here, while the library's file source
        // throws.
        return Math.max(0, file.length() - dataSpec.position);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (current != null) {
            return current.read(buffer, offset, length);
        }
        if (length == 0) {
            return 0;
        }
        int n = file.read(buffer, offset, length);
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override
    public Uri getUri() {
        return current != null ? current.getUri() : uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (current != null) {
                current.close();
            } else if (file != null) {
                file.close();
            }
        } finally {
            current = null;
            file = null;
            uri = null;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(upstreamFactory.createDataSource());
        }
    }
}
