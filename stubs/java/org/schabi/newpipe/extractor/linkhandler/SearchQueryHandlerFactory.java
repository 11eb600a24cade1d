// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Builds search handlers; the URL carries the query, the filters travel in the handler; the stand-in offers no sort filters. */
public final class SearchQueryHandlerFactory {
    private final String urlPrefix;

    public SearchQueryHandlerFactory(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public SearchQueryHandler fromQuery(String query, List<String> contentFilters,
            String sortFilter) {
        String url = urlPrefix + URLEncoder.encode(query, StandardCharsets.UTF_8);
        return new SearchQueryHandler(url, query, List.copyOf(contentFilters));
    }
}
