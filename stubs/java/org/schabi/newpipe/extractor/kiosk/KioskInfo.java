// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.kiosk;

import java.io.IOException;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class KioskInfo extends ListInfo<StreamInfoItem> {
    public KioskInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public static KioskInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        return Extraction.kiosk(url);
    }

    /**
     * The service and url arguments are ignored here and only the page is passed on, whereas the
     * library builds the kiosk's extractor from them.
     */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url,
            Page page) throws IOException, ExtractionException {
        return Extraction.more(page);
    }
}
