// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/** A source reading an HLS stream (a playlist and its segments) through a {@link DataSource}. */
public final class HlsMediaSource implements MediaSource {
    private static final int MAX_SEGMENT_BYTES = 4 << 20;
    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final HlsPlaylistTracker.Factory playlistTrackerFactory;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                           HlsPlaylistTracker.Factory playlistTrackerFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.playlistTrackerFactory = playlistTrackerFactory;
    }

    /** Loads the playlist through the tracker, then reads its first segment. */
    @Override
    public long load() throws IOException {
        // A missing URI fails here only at load, with an IOException, while the library's factory
        // rejects such an item when it creates the source.
        if (mediaItem.localConfiguration == null) {
            throw new IOException("No URI for " + mediaItem.mediaId);
        }
        HlsPlaylistTracker tracker = playlistTrackerFactory != null
                ? playlistTrackerFactory.createTracker(dataSourceFactory, null, null)
                : new DefaultHlsPlaylistTracker(dataSourceFactory, null, null, 3.5);
        HlsMediaPlaylist playlist = tracker.loadPrimaryPlaylist(mediaItem.localConfiguration.uri);
        if (!playlist.segments.isEmpty()) {
            DataSourceUtil.read(dataSourceFactory.createDataSource(), new DataSpec(playlist.segments.get(0)),
                    MAX_SEGMENT_BYTES);
        }
        return playlist.hasEndTag ? playlist.durationMs : C.TIME_UNSET;
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private HlsPlaylistTracker.Factory playlistTrackerFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** Every segment is read whole here, so there is no chunkless mode to switch. */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public Factory setPlaylistTrackerFactory(HlsPlaylistTracker.Factory playlistTrackerFactory) {
            this.playlistTrackerFactory = playlistTrackerFactory;
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            // The DRM provider is ignored here, as is the load error policy below, while the
            // library's source uses both.
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, playlistTrackerFactory);
        }
    }
}
