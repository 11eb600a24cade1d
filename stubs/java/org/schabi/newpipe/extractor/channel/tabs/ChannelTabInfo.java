// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

/** The first page of one channel tab. */
public final class ChannelTabInfo extends ListInfo<InfoItem> {
    public ChannelTabInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab)
            throws IOException, ExtractionException {
        return Extraction.channelTab(tab);
    }

    /**
     * Ignores service and tab, unlike the library, which pages via the tab's extractor.
     */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service,
            ListLinkHandler tab, Page page) throws IOException, ExtractionException {
        return Extraction.more(page);
    }
}
