// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.kiosk;

import java.util.Set;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandlerFactory;

/** The kiosks (trending lists) a service offers, by id. */
public final class KioskList {
    private final String urlPrefix;

    public KioskList(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public Set<String> getAvailableKiosks() {
        return Extraction.kioskIds();
    }

    /** Throws for an id the service does not offer. */
    public ListLinkHandlerFactory getListLinkHandlerFactoryByType(String type)
            throws ExtractionException {
        if (!getAvailableKiosks().contains(type)) {
            throw new ExtractionException("No kiosk with id " + type);
        }
        return new ListLinkHandlerFactory(urlPrefix);
    }
}
