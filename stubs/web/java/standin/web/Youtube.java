// Stand-in web services (not the real services): the YouTube pages that the NewPipe stand-in reads
// (www.youtube.com/standin/...), answered from data/youtube.json and the request.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

final class Youtube {
    static final String WWW = "https://www.youtube.com";
    private static final int PAGE = 3;
    private static final String[] TABS = {"videos", "shorts", "livestreams", "playlists"};
    private static final AtomicLong SERIAL = new AtomicLong();
    private static JSONObject db;

    private Youtube() {}

    /** A request the service refuses: 404 (no such thing), 410 (not available), 400. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static synchronized JSONObject db() throws Exception {
        if (db == null) db = Http.json("youtube.json");
        return db;
    }

    static List<JSONObject> all(String list) throws Exception {
        JSONArray a = db().getJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static JSONObject find(String list, String id) throws Exception {
        for (JSONObject o : all(list)) if (o.getString("id").equals(id)) return o;
        throw new Refused(404, "Nada encontrado: " + id);
    }

    static void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = Http.query(ex);
        try {
            Object out = switch (ex.getRequestURI().getPath()) {
                case "/standin/search" -> search(ex, q);
                case "/standin/suggest" -> new JSONArray(all("videos").stream().map(v -> v.optString("name"))
                        .filter(n -> fold(n).startsWith(fold(q.get("q")))).map(n -> n.toLowerCase(Locale.ROOT)).toList());
                case "/standin/kiosks" -> db().getJSONObject("kiosks").names();
                case "/standin/kiosk" -> kiosk(ex, q);
                case "/standin/channel" -> channel(q.get("url"));
                case "/standin/tab" -> tab(ex, q);
                case "/standin/playlist" -> playlist(ex, q);
                case "/standin/video" -> video(q.get("v"));
                case "/standin/comments" -> comments(ex, q);
                case "/standin/feed" -> feed(q.get("url"));
                default -> throw new Refused(404, "Página não encontrada");
            };
            Http.send(ex, 200, "application/json", out.toString());
        } catch (Refused e) {
            Http.send(ex, e.status, "application/json", new JSONObject().put("error", e.getMessage()).toString());
        }
    }

    /** One page of a list; "next" is this request's URL with the page after. */
    private static JSONObject page(HttpExchange ex, Map<String, String> q, List<JSONObject> all) throws Exception {
        int p = Integer.parseInt(q.getOrDefault("page", "0"));
        int from = Math.min(p * PAGE, all.size()), to = Math.min(from + PAGE, all.size());
        JSONObject out = new JSONObject().put("items", new JSONArray(all.subList(from, to)));
        if (to < all.size()) {
            q.put("page", String.valueOf(p + 1));
            out.put("next", WWW + ex.getRequestURI().getPath() + "?" + q.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")));
        }
        return out;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** True when a word of the query (3 letters or more) is in one of the texts. */
    private static boolean matches(String query, String... texts) {
        String hay = fold(String.join(" ", texts));
        for (String w : fold(query).split("\\s+")) if (w.length() > 2 && hay.contains(w)) return true;
        return false;
    }

    private static JSONObject search(HttpExchange ex, Map<String, String> q) throws Exception {
        String query = q.getOrDefault("q", ""), filter = switch (q.getOrDefault("filter", "all")) {
            case "music_videos" -> "music_songs";
            case "music_artists" -> "channels";
            case "music_albums", "music_playlists" -> "playlists";
            default -> q.getOrDefault("filter", "all");
        };
        if (!List.of("all", "videos", "music_songs", "channels", "playlists").contains(filter)) {
            throw new Refused(400, "Filtro desconhecido: " + filter);
        }
        boolean any = filter.equals("all");
        List<JSONObject> out = new ArrayList<>();
        if (any || filter.equals("channels")) {
            for (JSONObject c : all("channels")) if (matches(query, c.getString("name"))) out.add(channelItem(c));
        }
        if (any || filter.equals("playlists")) {
            for (JSONObject p : all("playlists")) {
                if (matches(query, p.getString("name"), owner(p).getString("name"))) out.add(playlistItem(p));
            }
        }
        if (any || filter.equals("videos") || filter.equals("music_songs")) {
            boolean songs = filter.equals("music_songs");
            for (JSONObject v : all("videos")) {
                if ((!songs || v.optBoolean("song")) && matches(query, v.getString("name"), owner(v).getString("name"))) {
                    out.add(streamItem(v, songs));
                }
            }
        }
        return page(ex, q, out);
    }

    private static JSONObject kiosk(HttpExchange ex, Map<String, String> q) throws Exception {
        String url = q.get("url"), id = url.substring(url.lastIndexOf('/') + 1);
        JSONArray ids = db().getJSONObject("kiosks").optJSONArray(id);
        if (ids == null) throw new Refused(404, "Sem a lista " + id);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) items.add(streamItem(find("videos", ids.getString(i)), false));
        return page(ex, q, items).put("id", id).put("name", id);
    }

    static JSONObject owner(JSONObject o) throws Exception {
        return find("channels", o.getString("channel"));
    }

    static String channelUrl(JSONObject c) throws Exception {
        return WWW + "/channel/" + c.getString("id");
    }

    /** The channel and tab of a link like /channel/ID or /channel/ID/videos. */
    private static String[] channelPath(String url) throws Exception {
        String[] parts = URI.create(url).getPath().replaceFirst("^/", "").split("/");
        if (parts.length < 2 || !parts[0].equals("channel")) throw new Refused(404, "Canal não encontrado");
        find("channels", parts[1]);
        return new String[] {parts[1], parts.length > 2 ? parts[2] : ""};
    }

    private static JSONObject channel(String url) throws Exception {
        JSONObject c = find("channels", channelPath(url)[0]);
        String id = c.getString("id");
        JSONArray tabs = new JSONArray();
        for (String t : TABS) {
            if (!tabItems(id, t).isEmpty()) tabs.put(new JSONObject().put("filter", t).put("url", channelUrl(c) + "/" + t));
        }
        return new JSONObject().put("url", channelUrl(c)).put("id", id).put("name", c.getString("name"))
                .put("avatars", avatars(c)).put("subscribers", c.getLong("subscribers"))
                .put("banners", new JSONArray().put(image("https://yt3.ggpht.com/" + id + "-banner=w1060", 1060))
                        .put(image("https://yt3.ggpht.com/" + id + "-banner=w2120", 2120)))
                .put("description", c.getString("description")).put("verified", c.getBoolean("verified"))
                .put("tabs", tabs);
    }

    /** A channel's videos (newest first, no shorts or lives), shorts, lives, or playlists. */
    private static List<JSONObject> tabItems(String channel, String tab) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (tab.equals("playlists")) {
            for (JSONObject p : all("playlists")) if (p.getString("channel").equals(channel)) out.add(playlistItem(p));
            return out;
        }
        for (JSONObject v : newest(channel)) {
            boolean kept = tab.equals("livestreams") ? v.has("live")
                    : v.optBoolean("short") == tab.equals("shorts") && !v.has("live");
            if (kept) out.add(streamItem(v, false));
        }
        return out;
    }

    private static List<JSONObject> newest(String channel) throws Exception {
        return all("videos").stream().filter(v -> v.optString("channel").equals(channel))
                .sorted(Comparator.comparing((JSONObject v) -> v.optString("date")).reversed()).toList();
    }

    private static JSONObject tab(HttpExchange ex, Map<String, String> q) throws Exception {
        String[] ct = channelPath(q.get("url"));
        if (!List.of(TABS).contains(ct[1])) throw new Refused(404, "Aba não encontrada");
        return page(ex, q, tabItems(ct[0], ct[1]));
    }

    private static JSONObject playlist(HttpExchange ex, Map<String, String> q) throws Exception {
        String query = URI.create(q.get("url")).getQuery();
        String id = query == null ? "" : query.replaceFirst("^(.*&)?list=([^&]*).*$", "$2");
        JSONObject p = find("playlists", id);
        JSONArray ids = p.getJSONArray("videos");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) items.add(streamItem(find("videos", ids.getString(i)), false));
        JSONObject c = owner(p);
        return page(ex, q, items).put("id", id).put("name", p.getString("name"))
                .put("uploaderName", c.getString("name")).put("uploaderUrl", channelUrl(c))
                .put("thumbnails", thumbnails(ids.getString(0))).put("streamCount", ids.length());
    }

    /** A video that the extractor may show, else 404 (unknown) or 410 (not available). */
    static JSONObject watchable(String id) throws Exception {
        JSONObject v = find("videos", String.valueOf(id));
        if (v.has("unavailable")) throw new Refused(410, v.getString("unavailable"));
        return v;
    }

    private static JSONObject video(String id) throws Exception {
        JSONObject v = watchable(id), c = owner(v);
        JSONObject out = streamItem(v, false).put("url", WWW + "/watch?v=" + id).put("id", id)
                .put("uploaderSubscriberCount", c.getLong("subscribers")).put("uploaderVerified", c.getBoolean("verified"))
                .put("likeCount", v.getLong("likes"))
                .put("description", "<p>" + v.getString("name") + "</p><p>" + c.getString("description") + "</p>");
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject o : all("videos")) {
            if (!o.getString("id").equals(id) && !o.has("unavailable")) related.add(streamItem(o, false));
        }
        related.sort(Comparator.comparing((JSONObject o) -> !o.optString("uploaderName").equals(c.optString("name"))));
        out.put("items", new JSONArray(related.subList(0, Math.min(8, related.size()))));
        if (v.has("live")) return out.put("hlsUrl", "https://manifest.googlevideo.com/hls/" + id + "/master.m3u8");
        return out.put("formats", new JSONArray(formats(v, null)));
    }

    /**
     * The media formats of a video with their URLs on the media host; a short's frames are
     * portrait. Each answer's URLs carry a fresh serial, as the service's signed URLs differ per
     * answer; [client] marks the URLs handed out by the player API.
     */
    static List<JSONObject> formats(JSONObject v, String client) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        long serial = SERIAL.incrementAndGet();
        for (JSONObject f : all("formats")) {
            JSONObject o = new JSONObject(f.toString()).put("url", "https://media.googlevideo.com/videoplayback?id="
                    + v.getString("id") + "&itag=" + f.getInt("itag") + "&rn=" + serial + (client == null ? "" : "&c=" + client));
            if (v.optBoolean("short") && f.has("width")) o.put("width", f.getInt("height")).put("height", f.getInt("width"));
            out.add(o);
        }
        return out;
    }

    private static JSONObject comments(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject v = watchable(q.get("v"));
        if (v.optBoolean("noComments")) return new JSONObject().put("disabled", true);
        List<JSONObject> items = new ArrayList<>();
        List<JSONObject> all = all("comments");
        for (int i = 0; i < all.size(); i++) {
            JSONObject c = all.get(i);
            items.add(new JSONObject(c.toString()).put("type", "comment").put("name", c.getString("author"))
                    .put("url", WWW + "/watch?v=" + v.getString("id") + "&lc=c" + i).put("uploaded", "há " + (i + 1) + " dias")
                    .put("uploaderAvatars", new JSONArray().put(image("https://yt3.ggpht.com/c" + i + "=s48", 48))));
        }
        return page(ex, q, items).put("count", items.size());
    }

    /** The latest uploads of the channel at a link like /channel/ID; anything else is refused. */
    private static JSONObject feed(String url) throws Exception {
        JSONObject c = find("channels", channelPath(url)[0]);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject v : newest(c.getString("id"))) if (!v.has("live")) items.add(streamItem(v, false));
        return new JSONObject().put("url", channelUrl(c)).put("id", c.getString("id")).put("name", c.getString("name"))
                .put("items", new JSONArray(items));
    }

    static JSONObject image(String url, int width) throws Exception {
        return new JSONObject().put("url", url).put("width", width);
    }

    static JSONArray thumbnails(String id) throws Exception {
        return new JSONArray().put(image("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg", 320))
                .put(image("https://i.ytimg.com/vi/" + id + "/hqdefault.jpg", 480))
                .put(image("https://i.ytimg.com/vi/" + id + "/maxresdefault.jpg", 1280));
    }

    private static JSONArray avatars(JSONObject c) throws Exception {
        return new JSONArray().put(image("https://yt3.ggpht.com/" + c.getString("id") + "=s88", 88))
                .put(image("https://yt3.ggpht.com/" + c.getString("id") + "=s176", 176));
    }

    private static JSONObject streamItem(JSONObject v, boolean music) throws Exception {
        String id = v.getString("id");
        JSONObject c = owner(v);
        LocalDate date = LocalDate.parse(v.getString("date"));
        String url = music ? "https://music.youtube.com/watch?v=" + id
                : v.optBoolean("short") ? WWW + "/shorts/" + id : WWW + "/watch?v=" + id;
        return new JSONObject().put("type", "stream").put("url", url).put("name", v.getString("name"))
                .put("thumbnails", thumbnails(id)).put("uploaderName", c.getString("name")).put("uploaderUrl", channelUrl(c))
                .put("uploaderAvatars", avatars(c)).put("short", v.optBoolean("short")).put("duration", v.getLong("duration"))
                .put("viewCount", v.getLong("views")).put("verified", c.getBoolean("verified")).put("live", v.has("live"))
                .put("uploaded", "há " + ChronoUnit.DAYS.between(date, LocalDate.now(ZoneOffset.UTC)) + " dias")
                .put("uploadDate", date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }

    private static JSONObject channelItem(JSONObject c) throws Exception {
        String id = c.getString("id");
        return new JSONObject().put("type", "channel").put("url", channelUrl(c)).put("name", c.getString("name"))
                .put("thumbnails", avatars(c)).put("subscribers", c.getLong("subscribers"))
                .put("streams", newest(id).size()).put("description", c.getString("description"));
    }

    private static JSONObject playlistItem(JSONObject p) throws Exception {
        JSONObject c = owner(p);
        JSONArray ids = p.getJSONArray("videos");
        return new JSONObject().put("type", "playlist").put("url", WWW + "/playlist?list=" + p.getString("id"))
                .put("name", p.getString("name")).put("thumbnails", thumbnails(ids.getString(0)))
                .put("uploaderName", c.getString("name")).put("uploaderUrl", channelUrl(c)).put("streams", ids.length());
    }
}
