// Stand-in web services (not the real services): the live-stream service's GraphQL (gql.twitch.tv), master
// playlists (usher.ttvnw.net), media playlists and segments (video-weaver.ttvnw.net), from data/twitch.json.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the live-stream service's GraphQL, master playlist, media playlist and segment requests
 * from twitch.json, choosing by Host and path. gql issues a token, and usher checks its signature,
 * channel and expiry before listing the fixed variants. Their media playlists give a clock-driven
 * window of five segments, with ad breaks for player types in the channel's ads list.
 */
final class TwitchApi {
    private TwitchApi() {}

    private static final String WEAVER = "https://video-weaver.ttvnw.net/v1/";
    private static final String IMG = "https://static-cdn.jtvnw.net/";
    /** GROUP-ID, NAME, width, height (0 = audio only), bandwidth. */
    private static final Object[][] VARIANTS = {
        {"chunked", "720p60 (source)", 1280, 720, 3000000}, {"480p30", "480p30", 852, 480, 1400000},
        {"360p30", "360p30", 640, 360, 700000}, {"160p30", "160p30", 284, 160, 230000},
        {"audio_only", "audio_only", 0, 0, 160000}};
    private static final long SEG_MS = 2000;
    private static final int WINDOW = 5, AD_PERIOD = 5, AD_SEGS = 2;

    static void handle(HttpExchange ex) throws Exception {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        if (host.equals("gql.twitch.tv") && path.equals("/gql")) gql(ex);
        else if (host.equals("usher.ttvnw.net") && path.startsWith("/api/channel/hls/")) usher(ex, path.substring(17).replace(".m3u8", ""));
        else if (host.equals("video-weaver.ttvnw.net") && path.startsWith("/v1/playlist/")) media(ex, path.substring(13).replace(".m3u8", "").split("/"));
        else if (host.equals("video-weaver.ttvnw.net") && path.startsWith("/v1/segment/")) segment(ex, path);
        else Http.send(ex, 404, "text/plain", "not found");
    }

    private static JSONObject channel(String login) throws Exception {
        JSONArray all = new JSONArray(Http.data("twitch.json"));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("login").equalsIgnoreCase(login)) return all.getJSONObject(i);
        }
        return null;
    }

    private static void gql(HttpExchange ex) throws Exception {
        // Unlike the real GraphQL endpoint, which also takes a JSON array of operations, this one
        // needs the body to be one object. It picks the operation by words in the query text, so a
        // request that sends only a persisted-query hash gets the unknown-query error.
        JSONObject req = new JSONObject(Http.body(ex));
        String query = req.optString("query");
        JSONObject vars = req.optJSONObject("variables") == null ? new JSONObject() : req.getJSONObject("variables");
        JSONArray all = new JSONArray(Http.data("twitch.json"));
        JSONObject data = new JSONObject();
        if (query.contains("streamPlaybackAccessToken")) {
            JSONObject c = channel(vars.optString("login"));
            data.put("streamPlaybackAccessToken", c == null || !c.optBoolean("live") ? JSONObject.NULL
                : token(c.getString("login"), vars.optString("playerType"), vars.optString("platform")));
        } else if (query.contains("searchUsers")) {
            String q = vars.optString("q").toLowerCase(Locale.ROOT);
            JSONArray edges = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (!(c.getString("login") + " " + c.getString("name")).toLowerCase(Locale.ROOT).contains(q)) continue;
                edges.put(new JSONObject().put("node", user(c)
                    .put("followers", new JSONObject().put("totalCount", c.optInt("followers")))
                    .put("stream", c.optBoolean("live") ? stream(c) : JSONObject.NULL)));
            }
            data.put("searchUsers", new JSONObject().put("edges", edges));
        } else if (query.contains("streams(")) {
            JSONArray langs = vars.optJSONArray("langs");
            List<JSONObject> live = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject c = all.getJSONObject(i);
                if (c.optBoolean("live") && (langs == null || langs.toString().toLowerCase(Locale.ROOT).contains("\"" + c.getString("lang") + "\""))) live.add(c);
            }
            live.sort((a, b) -> b.optInt("viewers") - a.optInt("viewers"));
            JSONArray edges = new JSONArray();
            for (JSONObject c : live) edges.put(new JSONObject().put("node", stream(c).put("broadcaster", user(c))));
            data.put("streams", new JSONObject().put("edges", edges));
        } else {
            Http.send(ex, 200, "application/json", "{\"errors\":[{\"message\":\"unknown query\"}]}");
            return;
        }
        Http.send(ex, 200, "application/json", new JSONObject().put("data", data).toString());
    }

    private static JSONObject user(JSONObject c) throws Exception {
        String login = c.getString("login");
        return new JSONObject().put("login", login).put("displayName", c.getString("name"))
            .put("profileImageURL", IMG + "jtv_user_pictures/" + login + "-profile_image-70x70.png");
    }

    private static JSONObject stream(JSONObject c) throws Exception {
        String login = c.getString("login");
        // createdAt is the start of the current hour, not the stream's real start time as the live
        // service reports it.
        return new JSONObject().put("id", String.valueOf(Math.abs(login.hashCode())))
            .put("title", c.getString("title")).put("viewersCount", c.getInt("viewers"))
            .put("createdAt", Instant.now().truncatedTo(ChronoUnit.HOURS).toString())
            .put("previewImageURL", IMG + "previews-ttv/live_user_" + login + "-440x248.jpg")
            .put("game", new JSONObject().put("displayName", c.getString("game")));
    }

    private static JSONObject token(String login, String playerType, String platform) throws Exception {
        String value = new JSONObject().put("channel", login).put("player_type", playerType).put("platform", platform)
            .put("expires", Instant.now().getEpochSecond() + 1200).toString();
        return new JSONObject().put("value", value).put("signature", sign(value));
    }

    private static String sign(String value) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(("standin:" + value).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(d);
    }

    private static void usher(HttpExchange ex, String login) throws Exception {
        Map<String, String> q = Http.query(ex);
        String value = q.get("token");
        JSONObject token = value == null || !sign(value).equals(q.get("sig")) ? null : new JSONObject(value);
        if (token == null || !token.optString("channel").equalsIgnoreCase(login)
                || token.optLong("expires") < Instant.now().getEpochSecond()) {
            Http.send(ex, 403, "application/json", "[{\"error\":\"Unauthorized\",\"error_code\":\"invalid_token\"}]");
            return;
        }
        JSONObject c = channel(login);
        if (c == null || !c.optBoolean("live")) {
            Http.send(ex, 404, "application/json", "[{\"error\":\"transcode does not exist\"}]");
            return;
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Object[] v : VARIANTS) {
            sb.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(v[0]).append("\",NAME=\"").append(v[1])
                .append("\",AUTOSELECT=YES,DEFAULT=").append(v == VARIANTS[0] ? "YES" : "NO").append('\n')
                .append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v[4]);
            if ((int) v[3] > 0) sb.append(",RESOLUTION=").append(v[2]).append('x').append(v[3]);
            sb.append(",CODECS=\"").append((int) v[3] > 0 ? "avc1.4D401F,mp4a.40.2" : "mp4a.40.2").append("\",VIDEO=\"").append(v[0]).append("\"\n")
                .append(WEAVER).append("playlist/").append(c.getString("login")).append('/')
                .append(token.optString("player_type")).append('/').append(v[0]).append(".m3u8\n");
        }
        Http.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /** A live window of the last segments by the clock; player types listed in the channel's "ads" get an ad break. */
    private static void media(HttpExchange ex, String[] p) throws Exception {
        JSONObject c = p.length == 3 ? channel(p[0]) : null;
        if (c == null || !c.optBoolean("live")) {
            Http.send(ex, 404, "text/plain", "not found");
            return;
        }
        boolean ads = c.optJSONArray("ads") != null && c.getJSONArray("ads").toString().contains("\"" + p[1] + "\"");
        long last = System.currentTimeMillis() / SEG_MS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEG_MS / 1000)
            .append("\n#EXT-X-MEDIA-SEQUENCE:").append(last - WINDOW + 1).append('\n');
        for (long seq = last - WINDOW + 1; seq <= last; seq++) {
            boolean ad = ads && seq % AD_PERIOD >= AD_PERIOD - AD_SEGS;
            String at = Instant.ofEpochMilli(seq * SEG_MS).toString();
            if (ad && (seq == last - WINDOW + 1 || seq % AD_PERIOD == AD_PERIOD - AD_SEGS)) {
                long start = seq - seq % AD_PERIOD + AD_PERIOD - AD_SEGS;
                sb.append("#EXT-X-DATERANGE:ID=\"stitched-ad-").append(start).append("\",CLASS=\"twitch-stitched-ad\",START-DATE=\"")
                    .append(Instant.ofEpochMilli(start * SEG_MS)).append("\",DURATION=").append(AD_SEGS * SEG_MS / 1000).append(".000\n");
            }
            sb.append("#EXT-X-PROGRAM-DATE-TIME:").append(at).append("\n#EXTINF:").append(SEG_MS / 1000)
                .append(ad ? ".000,Amazon\n" : ".000,live\n").append(WEAVER).append("segment/")
                .append(ad ? "amazon/" + p[1] : p[0] + "/" + p[1] + "/" + p[2]).append('/').append(seq).append(".ts\n");
        }
        Http.send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
    }

    /** One MPEG-TS packet: sync byte, the segment's path, padding. */
    private static void segment(HttpExchange ex, String path) throws Exception {
        // Real segments carry seconds of audio and video. This answer is a single packet with no
        // playable content.
        byte[] b = new byte[188];
        Arrays.fill(b, (byte) 0xFF);
        b[0] = 0x47;
        byte[] id = path.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(id, 0, b, 1, Math.min(id.length, 187));
        Http.sendRange(ex, "video/mp2t", b);
    }
}
