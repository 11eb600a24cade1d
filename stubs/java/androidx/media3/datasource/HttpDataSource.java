// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import java.io.IOException;

/** A data source reading over HTTP. */
public interface HttpDataSource extends DataSource {
    /** The server answered with a status code that is not a success. */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
