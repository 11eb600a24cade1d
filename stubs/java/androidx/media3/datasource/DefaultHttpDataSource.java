// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads over HTTP(S) with a GET, from the spec's position on (a Range request). */
public final class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 5;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream in;
    private Uri uri;

    private DefaultHttpDataSource(String userAgent, boolean allowCrossProtocolRedirects) {
        super(true);
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        URL url = new URL(dataSpec.uri.toString());
        for (int i = 0; ; i++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (dataSpec.position > 0) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-");
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // This stub follows at most five redirects and then reads a further 3xx as the
            // response, while the library follows up to 20 and then throws.
            if (code / 100 == 3 && location != null && i < MAX_REDIRECTS) {
                URL next = new URL(url, location);
                connection.disconnect();
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new IOException("Cross-protocol redirect to " + next);
                }
                url = next;
                continue;
            }
            // Only codes of 400 and up fail here, while the library throws for any code outside
            // 200 to 299. When a 200 answers a range request, the library skips ahead to the
            // position, which this stub does not do.
            if (code >= 400) {
                connection.disconnect();
                connection = null;
                throw new InvalidResponseCodeException(code);
            }
            break;
        }
        uri = Uri.parse(url.toString());
        in = connection.getInputStream();
        transferStarted(dataSpec);
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int n = in.read(buffer, offset, length);
        if (n < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (in != null) {
                in.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                transferEnded();
            }
            in = null;
            connection = null;
            uri = null;
        }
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
