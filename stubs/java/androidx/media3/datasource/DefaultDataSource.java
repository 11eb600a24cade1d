// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads local files itself and hands other URIs to an upstream source. Not written yet: opening or
 * reading throws {@link UnsupportedOperationException}.
 */
public final class DefaultDataSource implements DataSource {
    private final Context context;
    private final DataSource upstream;

    private DefaultDataSource(Context context, DataSource upstream) {
        this.context = context;
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new UnsupportedOperationException("DefaultDataSource.open is not written yet");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new UnsupportedOperationException("DefaultDataSource.read is not written yet");
    }

    /** Null: nothing can be open yet. */
    @Override
    public Uri getUri() {
        return null;
    }

    /** Nothing can be open yet, so there is nothing to close. */
    @Override
    public void close() {
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.context = context;
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, upstreamFactory.createDataSource());
        }
    }
}
