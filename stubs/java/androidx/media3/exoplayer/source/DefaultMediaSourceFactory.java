// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** Picks the kind of source from the item's URI: an {@code .m3u8} path is HLS, anything else a plain file. */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private DataSource.Factory dataSourceFactory;

    /**
     * The context is ignored: unlike the library, no default data source factory is made, so one
     * must be set.
     */
    public DefaultMediaSourceFactory(Context context) {
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        // Ignored here, unlike the library, which hands the provider to the sources it makes.
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        return new int[] {C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER};
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        String path = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.uri.getPath();
        MediaSource.Factory factory = path != null && path.endsWith(".m3u8")
                ? new HlsMediaSource.Factory(dataSourceFactory)
                : new ProgressiveMediaSource.Factory(dataSourceFactory);
        return factory.createMediaSource(mediaItem);
    }
}
