// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/** Where the player gets the media of one item. */
public interface MediaSource {
    /**
     * Loads the media: opens each data source with its item's URI and reads it. Returns the duration
     * in milliseconds, or {@code C.TIME_UNSET} when it is not known (a live stream).
     */
    long load() throws IOException;

    /** Makes a {@link MediaSource} for a {@link MediaItem}. */
    interface Factory {
        Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

        Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy);

        /** The content types this factory can make sources for. */
        int[] getSupportedTypes();

        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
