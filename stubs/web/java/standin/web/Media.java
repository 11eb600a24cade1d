// Stand-in web services (not the real services): media bytes (media.googlevideo.com), thumbnails
// (i.ytimg.com) and live HLS playlists (manifest.googlevideo.com); bytes are made from the path.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves media bytes, thumbnails and live HLS playlists for videos in youtube.json, choosing the
 * service by the Host header and answering a Refused with its status. Unlike the real hosts,
 * thumbnails, media and segments are seeded pseudo-random bytes, not a decodable JPEG, video or
 * MPEG-TS, and live media playlists always list the last three two-second segments by the clock.
 */
final class Media {
    private static final int SEGMENT_SECONDS = 2;

    private Media() {}

    static void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String[] parts = path.replaceFirst("^/", "").split("/");
        try {
            switch (host) {
                case "media.googlevideo.com" -> videoplayback(ex);
                case "i.ytimg.com" -> {
                    Youtube.find("videos", parts.length == 3 && parts[0].equals("vi") ? parts[1] : "");
                    Http.send(ex, 200, "image/jpeg", bytes(path, 4000));
                }
                default -> hls(ex, path, parts);
            }
        } catch (Youtube.Refused e) {
            Http.send(ex, e.status, "text/plain", e.getMessage());
        }
    }

    /** Pseudo-random bytes, the same for the same path. */
    private static byte[] bytes(String seed, int size) {
        byte[] out = new byte[size];
        new Random(seed.hashCode()).nextBytes(out);
        return out;
    }

    private static void videoplayback(HttpExchange ex) throws Exception {
        Map<String, String> q = Http.query(ex);
        JSONObject v = Youtube.find("videos", String.valueOf(q.get("id")));
        // The player API's URLs of this video have expired at the media host.
        if (q.containsKey("c") && v.optBoolean("playerUrlsExpire")) throw new Youtube.Refused(403, "expired");
        JSONArray formats = Youtube.db().getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            JSONObject f = formats.getJSONObject(i);
            if (String.valueOf(f.getInt("itag")).equals(q.get("itag"))) {
                Http.sendRange(ex, f.getString("mime").replaceFirst(";.*", ""), bytes(v.getString("id") + "/" + q.get("itag"), f.getInt("size")));
                return;
            }
        }
        throw new Youtube.Refused(404, "no such format");
    }

    /**
     * A live video's master (/hls/ID/master.m3u8: one variant per height in its "live" list, two
     * audio groups), its media playlists (/hls/ID/video/H/index.m3u8, /hls/ID/audio/K/index.m3u8;
     * a sliding window by the clock) and their segments.
     */
    private static void hls(HttpExchange ex, String path, String[] parts) throws Exception {
        if (parts.length < 3 || !parts[0].equals("hls")) throw new Youtube.Refused(404, "not found");
        JSONArray heights = Youtube.find("videos", parts[1]).optJSONArray("live");
        if (heights == null) throw new Youtube.Refused(404, "not live");
        String type = "application/vnd.apple.mpegurl";
        if (parts[2].equals("master.m3u8")) {
            StringBuilder m = new StringBuilder("#EXTM3U\n");
            for (int kbps : new int[] {48, 128}) {
                m.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a").append(kbps).append("\",NAME=\"").append(kbps)
                        .append(" kbps\",DEFAULT=YES,URI=\"audio/").append(kbps).append("/index.m3u8\"\n");
            }
            for (int i = 0; i < heights.length(); i++) {
                int h = heights.getInt(i);
                m.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(h * 4000).append(",RESOLUTION=").append(h * 16 / 9)
                        .append('x').append(h).append(",AUDIO=\"a").append(h < 360 ? 48 : 128).append("\"\n")
                        .append("video/").append(h).append("/index.m3u8\n");
            }
            Http.send(ex, 200, type, m.toString());
        } else if (path.endsWith("/index.m3u8")) {
            long now = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + (now - 2) + "\n");
            for (long s = now - 2; s <= now; s++) m.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(s).append(".ts\n");
            Http.send(ex, 200, type, m.toString());
        } else if (path.endsWith(".ts")) {
            Http.sendRange(ex, "video/mp2t", bytes(path, 2000));
        } else {
            throw new Youtube.Refused(404, "not found");
        }
    }
}
