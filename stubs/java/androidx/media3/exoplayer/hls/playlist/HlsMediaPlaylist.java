// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HLS playlist: the URIs it lists (segments, or variants of a multivariant playlist) and its length. */
public final class HlsMediaPlaylist {
    public final List<Uri> segments;
    /** The sum of the segments' #EXTINF durations. */
    public final long durationMs;
    /** Whether #EXT-X-ENDLIST closes the playlist (not live). */
    public final boolean hasEndTag;
    /** Whether it is a multivariant playlist (#EXT-X-STREAM-INF). */
    final boolean multivariant;

    /** Parses {@code text}, resolving relative URIs against {@code baseUri}. */
    HlsMediaPlaylist(String text, Uri baseUri) throws IOException {
        if (!text.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + baseUri);
        }
        List<Uri> uris = new ArrayList<>();
        double seconds = 0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(Uri.parse(URI.create(baseUri.toString()).resolve(line).toString()));
            }
        }
        segments = Collections.unmodifiableList(uris);
        durationMs = Math.round(seconds * 1000);
        hasEndTag = text.contains("#EXT-X-ENDLIST");
        multivariant = text.contains("#EXT-X-STREAM-INF");
    }
}
