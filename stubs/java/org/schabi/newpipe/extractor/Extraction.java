// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import org.schabi.newpipe.extractor.channel.ChannelInfo;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfo;
import org.schabi.newpipe.extractor.comments.CommentsInfoItem;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.feed.FeedInfo;
import org.schabi.newpipe.extractor.kiosk.KioskInfo;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * The one place where the stand-in fetches: every getInfo, getMoreItems, suggestion and kiosk
 * list call goes through here. Not part of the library's surface; only the stand-in's own classes
 * call it (public only because they live in sub-packages).
 *
 * Fetching (through {@link NewPipe#getDownloader()}) is not written yet: each call throws.
 */
public final class Extraction {
    private Extraction() {
    }

    private static UnsupportedOperationException notYet(String what) {
        return new UnsupportedOperationException(
                "NewPipe Extractor stand-in: " + what + " is not implemented yet");
    }

    public static SearchInfo search(StreamingService service, SearchQueryHandler handler)
            throws IOException, ExtractionException {
        throw notYet("search");
    }

    public static InfoItemsPage<InfoItem> searchPage(StreamingService service,
            SearchQueryHandler handler, Page page) throws IOException, ExtractionException {
        throw notYet("search page");
    }

    public static List<String> suggestions(StreamingService service, String query)
            throws IOException, ExtractionException {
        throw notYet("suggestions");
    }

    public static Set<String> kioskIds(StreamingService service) {
        throw notYet("kiosk list");
    }

    public static KioskInfo kiosk(StreamingService service, String url)
            throws IOException, ExtractionException {
        throw notYet("kiosk");
    }

    public static InfoItemsPage<StreamInfoItem> kioskPage(StreamingService service, String url,
            Page page) throws IOException, ExtractionException {
        throw notYet("kiosk page");
    }

    public static ChannelInfo channel(StreamingService service, String url)
            throws IOException, ExtractionException {
        throw notYet("channel");
    }

    public static ChannelTabInfo channelTab(StreamingService service, ListLinkHandler tab)
            throws IOException, ExtractionException {
        throw notYet("channel tab");
    }

    public static InfoItemsPage<InfoItem> channelTabPage(StreamingService service,
            ListLinkHandler tab, Page page) throws IOException, ExtractionException {
        throw notYet("channel tab page");
    }

    public static PlaylistInfo playlist(StreamingService service, String url)
            throws IOException, ExtractionException {
        throw notYet("playlist");
    }

    public static InfoItemsPage<StreamInfoItem> playlistPage(StreamingService service, String url,
            Page page) throws IOException, ExtractionException {
        throw notYet("playlist page");
    }

    public static StreamInfo stream(StreamingService service, String url)
            throws IOException, ExtractionException {
        throw notYet("stream");
    }

    public static CommentsInfo comments(StreamingService service, String url)
            throws IOException, ExtractionException {
        throw notYet("comments");
    }

    public static InfoItemsPage<CommentsInfoItem> commentsPage(StreamingService service,
            String url, Page page) throws IOException, ExtractionException {
        throw notYet("comments page");
    }

    public static FeedInfo feed(StreamingService service, String channel)
            throws IOException, ExtractionException {
        throw notYet("feed");
    }

    /** Drops whatever the fetching keeps between calls; it keeps nothing yet. */
    public static void clearCaches() {
    }
}
