// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

/** A search's first page. */
public final class SearchInfo extends ListInfo<InfoItem> {
    public SearchInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler)
            throws IOException, ExtractionException {
        return Extraction.search(handler);
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service,
            SearchQueryHandler handler, Page page) throws IOException, ExtractionException {
        return Extraction.more(page);
    }

    /** The stand-in's service makes no spelling suggestions. */
    public String getSearchSuggestion() {
        return null;
    }

    /**
     * This always returns false here, whereas the library reports whether the service searched a
     * corrected query instead of the typed one.
     */
    public boolean isCorrectedSearch() {
        return false;
    }
}
