// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.common;

import android.net.Uri;

/** Descriptive data of a media item; every field may be null. */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public final CharSequence title;
    public final CharSequence artist;
    public final Uri artworkUri;
    public final Integer mediaType;

    /**
     * This stub defines no equals, so two copies with the same values differ, unlike media3's
     * MediaMetadata, which compares its fields.
     */
    private MediaMetadata(Builder b) {
        this.title = b.title;
        this.artist = b.artist;
        this.artworkUri = b.artworkUri;
        this.mediaType = b.mediaType;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private Uri artworkUri;
        private Integer mediaType;

        public Builder() {
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setArtworkUri(Uri artworkUri) {
            this.artworkUri = artworkUri;
            return this;
        }

        public Builder setMediaType(Integer mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
