// Stand-in web services (not the real services): youtubei.googleapis.com's player endpoint, in the
// shape PlayerFallback reads (playabilityStatus, streamingData, videoDetails), from data/youtube.json.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a player-endpoint answer from youtube.json: an ERROR status for an unknown id, otherwise
 * the video's details plus either an HLS manifest URL for a live video or its formats, split into
 * adaptive and muxed lists. Unlike the real endpoint, shortDescription here only repeats the
 * title.
 */
final class PlayerApi {
    private PlayerApi() {}

    static void handle(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/youtubei/v1/player")) {
            Http.send(ex, 404, "text/plain", "not found");
            return;
        }
        JSONObject body = new JSONObject(Http.body(ex));
        String client = body.getJSONObject("context").getJSONObject("client").getString("clientName");
        Http.send(ex, 200, "application/json", player(body.optString("videoId"), client).toString());
    }

    private static JSONObject player(String id, String client) throws Exception {
        JSONObject v;
        try {
            v = Youtube.find("videos", id);
        } catch (Youtube.Refused e) {
            return new JSONObject().put("playabilityStatus",
                    new JSONObject().put("status", "ERROR").put("reason", "Video unavailable"));
        }
        JSONObject c = Youtube.owner(v);
        JSONObject details = new JSONObject().put("videoId", id).put("title", v.getString("name"))
                .put("author", c.getString("name")).put("channelId", c.getString("id"))
                .put("lengthSeconds", String.valueOf(v.getLong("duration"))).put("viewCount", String.valueOf(v.getLong("views")))
                .put("shortDescription", v.getString("name")).put("isLive", v.has("live"))
                .put("thumbnail", new JSONObject().put("thumbnails", Youtube.thumbnails(id)));
        JSONObject streaming = new JSONObject();
        if (v.has("live")) {
            streaming.put("hlsManifestUrl", "https://manifest.googlevideo.com/hls/" + id + "/master.m3u8");
        } else {
            JSONArray adaptive = new JSONArray(), muxed = new JSONArray();
            for (JSONObject f : Youtube.formats(v, client)) {
                JSONObject o = new JSONObject().put("itag", f.getInt("itag")).put("url", f.getString("url"))
                        .put("mimeType", f.getString("mime")).put("bitrate", f.getLong("bitrate"))
                        .put("contentLength", String.valueOf(f.getLong("size")));
                if (f.has("width")) o.put("width", f.getInt("width")).put("height", f.getInt("height")).put("fps", f.getInt("fps"));
                if (f.getString("mime").startsWith("audio/")) {
                    boolean dubbed = f.optBoolean("dubbed");
                    o.put("audioTrack", new JSONObject().put("displayName", dubbed ? "English" : "Português original")
                            .put("audioIsDefault", !dubbed));
                }
                (f.optBoolean("muxed") ? muxed : adaptive).put(o);
            }
            streaming.put("adaptiveFormats", adaptive).put("formats", muxed);
        }
        return new JSONObject().put("playabilityStatus", new JSONObject().put("status", "OK"))
                .put("streamingData", streaming).put("videoDetails", details);
    }
}
