// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.common;

import android.net.Uri;

/** One entry of a play queue: an id, where to load it from, and its metadata. */
public final class MediaItem {
    /** Never null; empty when no id was set. */
    public final String mediaId;
    /** Null when the item has no URI. */
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;
    public final RequestMetadata requestMetadata;

    private MediaItem(String mediaId, LocalConfiguration localConfiguration,
                      MediaMetadata mediaMetadata, RequestMetadata requestMetadata) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
        this.requestMetadata = requestMetadata;
    }

    /** A builder holding this item's values, to make a changed copy. */
    public Builder buildUpon() {
        Builder b = new Builder()
                .setMediaId(mediaId)
                .setMediaMetadata(mediaMetadata)
                .setRequestMetadata(requestMetadata);
        if (localConfiguration != null) {
            b.setUri(localConfiguration.uri);
        }
        return b;
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private RequestMetadata requestMetadata = new RequestMetadata.Builder().build();

        public Builder() {
        }

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId == null ? "" : mediaId;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setUri(String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setRequestMetadata(RequestMetadata requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(uri),
                    mediaMetadata, requestMetadata);
        }
    }

    /** Where the item is loaded from. */
    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    /** What a controller asked for when it added the item; every field may be null. */
    public static final class RequestMetadata {
        public final Uri mediaUri;

        private RequestMetadata(Uri mediaUri) {
            this.mediaUri = mediaUri;
        }

        public static final class Builder {
            private Uri mediaUri;

            public Builder() {
            }

            public Builder setMediaUri(Uri mediaUri) {
                this.mediaUri = mediaUri;
                return this;
            }

            public RequestMetadata build() {
                return new RequestMetadata(mediaUri);
            }
        }
    }
}
