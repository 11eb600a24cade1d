// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/** Loads the playlists of an HLS stream. */
public interface HlsPlaylistTracker {
    /** Makes a tracker. */
    interface Factory {
        HlsPlaylistTracker createTracker(DataSource.Factory dataSourceFactory,
                                         LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                         HlsPlaylistParserFactory playlistParserFactory);
    }

    /** Loads the playlist at {@code uri}; a multivariant playlist leads to its first variant's media playlist. */
    HlsMediaPlaylist loadPrimaryPlaylist(Uri uri) throws IOException;
}
