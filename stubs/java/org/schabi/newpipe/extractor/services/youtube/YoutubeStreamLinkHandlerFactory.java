// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.services.youtube;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

/** Reads the video id out of a video link (watch?v=, youtu.be/, /shorts/, /live/, /embed/). */
public final class YoutubeStreamLinkHandlerFactory {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    public String getId(String url) throws ParsingException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new ParsingException("Not a link: " + url, e);
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String id = null;
        if (host.equals("youtu.be")) {
            id = segment(path, 0);
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            if (path.equals("/watch")) {
                id = query(uri.getRawQuery(), "v");
            } else {
                String first = segment(path, 0);
                if ("shorts".equals(first) || "live".equals(first) || "embed".equals(first)
                        || "v".equals(first)) {
                    id = segment(path, 1);
                }
            }
        }
        if (id == null || !ID.matcher(id).matches()) {
            throw new ParsingException("No video id in " + url);
        }
        return id;
    }

    private static String segment(String path, int index) {
        String[] parts = path.replaceFirst("^/", "").split("/");
        return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
