// Stand-in web services (not the real services): the lyrics service (lrclib.net), answering from data/lyrics.json.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers lrclib's get and search endpoints from lyrics.json, matching names case-insensitively,
 * either exactly (get) or by every asked word (search); unlike lrclib, the search here reads only
 * track_name and artist_name and ignores a q parameter.
 */
final class Lyrics {
    private Lyrics() {}

    static void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = Http.query(ex);
        String track = q.getOrDefault("track_name", "").trim(), artist = q.getOrDefault("artist_name", "").trim();
        JSONArray all = new JSONArray(Http.data("lyrics.json"));
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/get")) {
            if (track.isEmpty() || artist.isEmpty()) {
                Http.send(ex, 400, "application/json", "{\"message\":\"track_name and artist_name are required\"}");
                return;
            }
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (e.getString("trackName").equalsIgnoreCase(track) && e.getString("artistName").equalsIgnoreCase(artist)) {
                    Http.send(ex, 200, "application/json", e.toString());
                    return;
                }
            }
            Http.send(ex, 404, "application/json", "{\"message\":\"Failed to find specified track\"}");
        } else if (path.equals("/api/search")) {
            // Every word asked for must appear in the entry's track or artist name.
            String[] words = (track + " " + artist).toLowerCase(Locale.ROOT).trim().split("\\s+");
            JSONArray out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                String text = (e.getString("trackName") + " " + e.getString("artistName")).toLowerCase(Locale.ROOT);
                boolean hit = !words[0].isEmpty();
                for (String w : words) hit &= text.contains(w);
                if (hit) out.put(e);
            }
            Http.send(ex, 200, "application/json", out.toString());
        } else {
            Http.send(ex, 404, "application/json", "{\"message\":\"Not found\"}");
        }
    }
}
