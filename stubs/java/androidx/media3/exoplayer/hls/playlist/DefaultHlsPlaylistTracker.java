// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The usual playlist tracker. Playlists are loaded once (no live refresh), so the stuck coefficient
 * has no effect here.
 */
public final class DefaultHlsPlaylistTracker implements HlsPlaylistTracker {
    private static final int MAX_PLAYLIST_BYTES = 1 << 20;
    private final DataSource.Factory dataSourceFactory;

    public DefaultHlsPlaylistTracker(DataSource.Factory dataSourceFactory,
                                     LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                     HlsPlaylistParserFactory playlistParserFactory,
                                     double playlistStuckTargetDurationCoefficient) {
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public HlsMediaPlaylist loadPrimaryPlaylist(Uri uri) throws IOException {
        HlsMediaPlaylist playlist = load(uri);
        if (playlist.multivariant) {
            if (playlist.segments.isEmpty()) {
                throw new IOException("No variants in " + uri);
            }
            playlist = load(playlist.segments.get(0));
        }
        return playlist;
    }

    private HlsMediaPlaylist load(Uri uri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(uri));
            byte[] bytes = DataSourceUtil.readToEnd(source, MAX_PLAYLIST_BYTES);
            // Relative URIs resolve against where the playlist was read from (after any resolving).
            Uri base = source.getUri();
            return new HlsMediaPlaylist(new String(bytes, StandardCharsets.UTF_8), base != null ? base : uri);
        } finally {
            source.close();
        }
    }
}
