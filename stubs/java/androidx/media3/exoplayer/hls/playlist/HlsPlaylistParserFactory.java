// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

/** Makes parsers for HLS playlists. This project only passes it along. */
public interface HlsPlaylistParserFactory {
}
