// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/** Loads and refreshes the playlists of an HLS stream. */
public interface HlsPlaylistTracker {
    /** Makes a tracker. */
    interface Factory {
        HlsPlaylistTracker createTracker(DataSource.Factory dataSourceFactory,
                                         LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                         HlsPlaylistParserFactory playlistParserFactory);
    }
}
