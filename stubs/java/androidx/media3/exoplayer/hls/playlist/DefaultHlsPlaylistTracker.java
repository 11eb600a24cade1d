// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** The usual playlist tracker; a live playlist counts as stuck after the given number of target durations. */
public final class DefaultHlsPlaylistTracker implements HlsPlaylistTracker {
    private final DataSource.Factory dataSourceFactory;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final HlsPlaylistParserFactory playlistParserFactory;
    private final double playlistStuckTargetDurationCoefficient;

    public DefaultHlsPlaylistTracker(DataSource.Factory dataSourceFactory,
                                     LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                     HlsPlaylistParserFactory playlistParserFactory,
                                     double playlistStuckTargetDurationCoefficient) {
        this.dataSourceFactory = dataSourceFactory;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.playlistParserFactory = playlistParserFactory;
        this.playlistStuckTargetDurationCoefficient = playlistStuckTargetDurationCoefficient;
    }
}
