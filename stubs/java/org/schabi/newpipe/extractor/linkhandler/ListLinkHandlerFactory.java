// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Builds the handler of a list known by its id (a kiosk). */
public final class ListLinkHandlerFactory {
    private final String urlPrefix;

    public ListLinkHandlerFactory(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public ListLinkHandler fromId(String id) {
        return new ListLinkHandler(urlPrefix + URLEncoder.encode(id, StandardCharsets.UTF_8), id,
                List.of());
    }
}
