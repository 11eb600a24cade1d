// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.feed.FeedInfo;
import org.schabi.newpipe.extractor.kiosk.KioskInfo;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.Description;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * The one place where the stand-in fetches: every call GETs JSON from the service's stand-in
 * pages (www.youtube.com/standin/...) through {@link NewPipe#getDownloader()} and maps it to the
 * info objects. A page's next URL travels in {@link Page}. 404 and 410 mean the content is not
 * available. Only the stand-in's own classes call this.
 */
public final class Extraction {
    private static final String BASE = "https://www.youtube.com/standin/";

    private Extraction() {
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private interface Call<T> {
        T run() throws IOException, ExtractionException, JSONException;
    }

    /** Runs one fetch-and-map; an answer that is not the JSON expected is a parsing failure. */
    private static <T> T parse(Call<T> call) throws IOException, ExtractionException {
        try {
            return call.run();
        } catch (JSONException e) {
            throw new ParsingException("Unexpected answer: " + e.getMessage(), e);
        }
    }

    private static String get(String url) throws IOException, ExtractionException {
        Response r = NewPipe.getDownloader().execute(new Request("GET", url,
                Map.of("Accept-Language", List.of(NewPipe.getPreferredLocalization().getLocalizationCode())), null));
        String body = r.responseBody() == null ? "" : r.responseBody();
        if (r.responseCode() == 404 || r.responseCode() == 410) {
            String message = body;
            try {
                message = new JSONObject(body).optString("error", body);
            } catch (JSONException e) {
                // not JSON: the body itself says why
            }
            throw new ContentNotAvailableException(message);
        }
        if (r.responseCode() >= 400) {
            throw new ExtractionException("HTTP " + r.responseCode() + " for " + url + ": " + body);
        }
        return body;
    }

    private static JSONObject json(String url) throws IOException, ExtractionException, JSONException {
        return new JSONObject(get(url));
    }

    public static SearchInfo search(SearchQueryHandler h) throws IOException, ExtractionException {
        return parse(() -> {
            String filter = h.getContentFilters().isEmpty() ? "all" : h.getContentFilters().get(0);
            JSONObject j = json(BASE + "search?q=" + enc(h.getSearchString()) + "&filter=" + enc(filter));
            return list(new SearchInfo(h.getUrl(), h.getId(), h.getSearchString()), j);
        });
    }

    /** The page a {@link Page} points at, for every kind of list. */
    @SuppressWarnings("unchecked")
    public static <T extends InfoItem> InfoItemsPage<T> more(Page page)
            throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(page.getUrl());
            return new InfoItemsPage<>((List<T>) items(j), next(j));
        });
    }

    public static List<String> suggestions(String query) throws IOException, ExtractionException {
        return parse(() -> {
            JSONArray a = new JSONArray(get(BASE + "suggest?q=" + enc(query)));
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
            return out;
        });
    }

    /** The service's kiosk ids; the list is fetched, so a failure surfaces unchecked. */
    public static Set<String> kioskIds() {
        try {
            return parse(() -> {
                JSONArray a = new JSONArray(get(BASE + "kiosks"));
                Set<String> out = new LinkedHashSet<>();
                for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
                return out;
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ExtractionException e) {
            throw new IllegalStateException(e);
        }
    }

    public static KioskInfo kiosk(String url) throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "kiosk?url=" + enc(url));
            return list(new KioskInfo(url, j.getString("id"), j.getString("name")), j);
        });
    }

    public static ChannelInfo channel(String url) throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "channel?url=" + enc(url));
            ChannelInfo info = new ChannelInfo(j.getString("url"), j.getString("id"), j.getString("name"));
            List<ListLinkHandler> tabs = new ArrayList<>();
            JSONArray a = j.getJSONArray("tabs");
            for (int i = 0; i < a.length(); i++) {
                String tab = a.getJSONObject(i).getString("filter");
                tabs.add(new ListLinkHandler(a.getJSONObject(i).getString("url"), info.getId(),
                        List.of(tab)));
            }
            info.setTabs(tabs);
            info.setAvatars(images(j.optJSONArray("avatars")));
            info.setBanners(images(j.optJSONArray("banners")));
            info.setSubscriberCount(j.optLong("subscribers", -1));
            info.setDescription(j.optString("description"));
            info.setVerified(j.optBoolean("verified"));
            return info;
        });
    }

    public static ChannelTabInfo channelTab(ListLinkHandler tab)
            throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "tab?url=" + enc(tab.getUrl()));
            return list(new ChannelTabInfo(tab.getUrl(), tab.getId(), tab.getContentFilters().get(0)), j);
        });
    }

    public static PlaylistInfo playlist(String url) throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "playlist?url=" + enc(url));
            PlaylistInfo info = list(new PlaylistInfo(url, j.getString("id"), j.getString("name")), j);
            info.setUploaderName(j.optString("uploaderName"));
            info.setUploaderUrl(j.optString("uploaderUrl"));
            info.setThumbnails(images(j.optJSONArray("thumbnails")));
            info.setStreamCount(j.optLong("streamCount", -1));
            return info;
        });
    }

    public static StreamInfo stream(StreamingService service, String url)
            throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "video?v=" + enc(service.getStreamLHFactory().getId(url)));
            StreamInfo info = new StreamInfo(j.getString("url"), j.getString("id"), j.getString("name"));
            info.setUploaderName(j.optString("uploaderName"));
            info.setUploaderUrl(j.optString("uploaderUrl"));
            info.setUploaderAvatars(images(j.optJSONArray("uploaderAvatars")));
            info.setUploaderSubscriberCount(j.optLong("uploaderSubscriberCount", -1));
            info.setUploaderVerified(j.optBoolean("uploaderVerified"));
            info.setViewCount(j.optLong("viewCount", -1));
            info.setLikeCount(j.optLong("likeCount", -1));
            info.setTextualUploadDate(j.optString("uploaded", null));
            info.setUploadDate(date(j));
            info.setDescription(new Description(j.optString("description"), Description.Type.HTML));
            info.setThumbnails(images(j.optJSONArray("thumbnails")));
            info.setDuration(j.optLong("duration"));
            info.setStreamType(j.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM);
            info.setRelatedItems(items(j));
            info.setHlsUrl(j.optString("hlsUrl", null));
            List<AudioStream> audio = new ArrayList<>();
            List<VideoStream> muxed = new ArrayList<>();
            List<VideoStream> videoOnly = new ArrayList<>();
            JSONArray f = j.optJSONArray("formats");
            for (int i = 0; f != null && i < f.length(); i++) {
                JSONObject s = f.getJSONObject(i);
                MediaFormat format = MediaFormat.valueOf(s.getString("format"));
                ItagItem itag = new ItagItem(s.optLong("size"));
                if (s.getString("mime").startsWith("audio/")) {
                    audio.add(new AudioStream(s.getString("url"), true, format, itag, s.optInt("bitrate"),
                            s.optBoolean("dubbed") ? AudioTrackType.DUBBED : AudioTrackType.ORIGINAL));
                } else {
                    boolean both = s.optBoolean("muxed");
                    (both ? muxed : videoOnly).add(new VideoStream(s.getString("url"), true, format, itag,
                            !both, s.optInt("width"), s.optInt("height"), s.optInt("fps"),
                            s.optInt("bitrate")));
                }
            }
            info.setAudioStreams(audio);
            info.setVideoStreams(muxed);
            info.setVideoOnlyStreams(videoOnly);
            return info;
        });
    }

    public static CommentsInfo comments(StreamingService service, String url)
            throws IOException, ExtractionException {
        return parse(() -> {
            String id = service.getStreamLHFactory().getId(url);
            JSONObject j = json(BASE + "comments?v=" + enc(id));
            CommentsInfo info = list(new CommentsInfo(url, id, "Comments"), j);
            info.setCommentsDisabled(j.optBoolean("disabled"));
            info.setCommentsCount(j.optInt("count", -1));
            return info;
        });
    }

    public static FeedInfo feed(String url) throws IOException, ExtractionException {
        return parse(() -> {
            JSONObject j = json(BASE + "feed?url=" + enc(url));
            return list(new FeedInfo(j.getString("url"), j.getString("id"), j.getString("name")), j);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends InfoItem, I extends ListInfo<T>> I list(I info, JSONObject j)
            throws ParsingException, JSONException {
        info.setRelatedItems((List<T>) items(j));
        info.setNextPage(next(j));
        return info;
    }

    private static Page next(JSONObject j) {
        String next = j.optString("next", null);
        return next == null ? null : new Page(next);
    }

    private static List<InfoItem> items(JSONObject j) throws ParsingException, JSONException {
        JSONArray a = j.optJSONArray("items");
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(item(a.getJSONObject(i)));
        return out;
    }

    private static InfoItem item(JSONObject o) throws ParsingException, JSONException {
        String url = o.getString("url");
        String name = o.optString("name");
        InfoItem out;
        switch (o.getString("type")) {
            case "stream" -> {
                StreamInfoItem s = new StreamInfoItem(url, name);
                s.setUploaderName(o.optString("uploaderName"));
                s.setUploaderUrl(o.optString("uploaderUrl"));
                s.setUploaderAvatars(images(o.optJSONArray("uploaderAvatars")));
                s.setShortFormContent(o.optBoolean("short"));
                s.setDuration(o.optLong("duration"));
                s.setViewCount(o.optLong("viewCount", -1));
                s.setTextualUploadDate(o.optString("uploaded", null));
                s.setUploadDate(date(o));
                s.setUploaderVerified(o.optBoolean("verified"));
                s.setStreamType(o.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM);
                out = s;
            }
            case "channel" -> {
                ChannelInfoItem c = new ChannelInfoItem(url, name);
                c.setSubscriberCount(o.optLong("subscribers", -1));
                c.setStreamCount(o.optLong("streams", -1));
                c.setDescription(o.optString("description"));
                out = c;
            }
            case "playlist" -> {
                PlaylistInfoItem p = new PlaylistInfoItem(url, name);
                p.setUploaderName(o.optString("uploaderName"));
                p.setUploaderUrl(o.optString("uploaderUrl"));
                p.setStreamCount(o.optLong("streams", -1));
                out = p;
            }
            case "comment" -> {
                CommentsInfoItem c = new CommentsInfoItem(url, name);
                c.setUploaderName(name);
                c.setUploaderAvatars(images(o.optJSONArray("uploaderAvatars")));
                c.setCommentText(new Description(o.optString("text"), Description.Type.HTML));
                c.setLikeCount(o.optInt("likes"));
                c.setTextualUploadDate(o.optString("uploaded", null));
                c.setPinned(o.optBoolean("pinned"));
                c.setHeartedByUploader(o.optBoolean("hearted"));
                c.setReplyCount(o.optInt("replies"));
                out = c;
            }
            default -> throw new ParsingException("Unknown item type " + o.getString("type"));
        }
        out.setThumbnails(images(o.optJSONArray("thumbnails")));
        return out;
    }

    private static DateWrapper date(JSONObject o) throws JSONException {
        return o.has("uploadDate") ? new DateWrapper(Instant.ofEpochMilli(o.getLong("uploadDate"))) : null;
    }

    private static List<Image> images(JSONArray a) throws JSONException {
        List<Image> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(new Image(a.getJSONObject(i).getString("url"), a.getJSONObject(i).optInt("width")));
        }
        return out;
    }
}
