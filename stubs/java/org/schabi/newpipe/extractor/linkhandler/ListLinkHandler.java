// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A list's URL and id, with the content filters it was opened with. */
public class ListLinkHandler {
    private final String url;
    private final String id;
    private final List<String> contentFilters;

    public ListLinkHandler(String url, String id, List<String> contentFilters) {
        this.url = url;
        this.id = id;
        this.contentFilters = contentFilters;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
