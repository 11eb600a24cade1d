// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.services.youtube.YoutubeStreamLinkHandlerFactory;
import org.schabi.newpipe.extractor.suggestion.SuggestionExtractor;

/** A service and the factories and extractors it hands out. */
public final class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory;
    private final SuggestionExtractor suggestionExtractor;
    private final KioskList kioskList;
    private final YoutubeStreamLinkHandlerFactory streamLHFactory;

    /**
     * Unlike the library's abstract class, built from an id, name and capabilities, this stub is
     * built from search and kiosk URL prefixes.
     */
    StreamingService(String searchUrlPrefix, String kioskUrlPrefix) {
        this.searchQHFactory = new SearchQueryHandlerFactory(searchUrlPrefix);
        this.suggestionExtractor = new SuggestionExtractor();
        this.kioskList = new KioskList(kioskUrlPrefix);
        this.streamLHFactory = new YoutubeStreamLinkHandlerFactory();
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchQHFactory;
    }

    public SuggestionExtractor getSuggestionExtractor() {
        return suggestionExtractor;
    }

    public KioskList getKioskList() {
        return kioskList;
    }

    public YoutubeStreamLinkHandlerFactory getStreamLHFactory() {
        return streamLHFactory;
    }
}
