// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/** A source reading one plain media file through a {@link DataSource}. */
public final class ProgressiveMediaSource implements MediaSource {
    /** At most this many bytes are read. */
    private static final int MAX_BYTES = 8 << 20;
    /** Bytes per millisecond of media (128 kbit/s): there is no decoding here to tell the duration. */
    private static final long BYTES_PER_MS = 16;
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Reads the file; its duration follows from its size at {@link #BYTES_PER_MS}. */
    @Override
    public long load() throws IOException {
        if (mediaItem.localConfiguration == null) {
            throw new IOException("No URI for " + mediaItem.mediaId);
        }
        byte[] bytes = DataSourceUtil.read(dataSourceFactory.createDataSource(),
                new DataSpec(mediaItem.localConfiguration.uri), MAX_BYTES);
        return bytes.length >= MAX_BYTES ? C.TIME_UNSET : bytes.length / BYTES_PER_MS;
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
