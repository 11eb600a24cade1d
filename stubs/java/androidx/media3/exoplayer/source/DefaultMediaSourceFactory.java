// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Picks the kind of source from the item itself. Not written yet: {@link #createMediaSource} and
 * {@link #getSupportedTypes} throw {@link UnsupportedOperationException}.
 */
public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final Context context;
    private DataSource.Factory dataSourceFactory;
    private DrmSessionManagerProvider drmSessionManagerProvider;
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    public DefaultMediaSourceFactory(Context context) {
        this.context = context;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        this.drmSessionManagerProvider = drmSessionManagerProvider;
        return this;
    }

    @Override
    public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        throw new UnsupportedOperationException("DefaultMediaSourceFactory.getSupportedTypes is not written yet");
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        throw new UnsupportedOperationException("DefaultMediaSourceFactory.createMediaSource is not written yet");
    }
}
