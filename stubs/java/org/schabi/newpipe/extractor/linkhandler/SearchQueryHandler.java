// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A search: its id is the query text. */
public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String url, String searchString, List<String> contentFilters) {
        super(url, searchString, contentFilters);
    }

    public String getSearchString() {
        return getId();
    }
}
