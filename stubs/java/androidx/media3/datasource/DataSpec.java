// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

import android.net.Uri;

/** What to read: a URI and the byte position to start at. */
public final class DataSpec {
    public final Uri uri;
    public final long position;

    public DataSpec(Uri uri) {
        this(uri, 0);
    }

    public DataSpec(Uri uri, long position) {
        this.uri = uri;
        this.position = position;
    }

    /** A copy of this spec reading from {@code uri} instead. */
    public DataSpec withUri(Uri uri) {
        return new DataSpec(uri, position);
    }
}
