// Stand-in web services (not the real services): request and response helpers for the handlers.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

final class Http {
    private Http() {}

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A data file of stubs/web/data, as text. */
    static String data(String name) throws IOException {
        return Files.readString(new File(new File(WebServices.DIR, "data"), name).toPath());
    }

    static JSONObject json(String name) throws Exception {
        return new JSONObject(data(name));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Bytes with Range support: 206 for a range, 416 past the end, 200 without Range. */
    static void sendRange(HttpExchange ex, String type, byte[] all) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, all);
            return;
        }
        // Only the bytes=start- and bytes=start-end forms are read here, whereas an HTTP server
        // answers a suffix range such as bytes=-500 with the last 500 bytes.
        String[] se = range.substring(6).split("-", 2);
        long start = Long.parseLong(se[0]);
        long end = se.length > 1 && !se[1].isEmpty() ? Math.min(Long.parseLong(se[1]), all.length - 1L) : all.length - 1L;
        if (start >= all.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = java.util.Arrays.copyOfRange(all, (int) start, (int) end + 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        send(ex, 206, type, part);
    }
}
