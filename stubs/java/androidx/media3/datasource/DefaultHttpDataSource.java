// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

/** Reads over HTTP. Not written yet: opening or reading throws {@link UnsupportedOperationException}. */
public final class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    private DefaultHttpDataSource(String userAgent, boolean allowCrossProtocolRedirects) {
        super(true);
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        throw new UnsupportedOperationException("DefaultHttpDataSource.open is not written yet");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        throw new UnsupportedOperationException("DefaultHttpDataSource.read is not written yet");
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
        private String userAgent;
        private boolean allowCrossProtocolRedirects;

        public Factory() {
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent, allowCrossProtocolRedirects);
        }
    }
}
