// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import java.util.List;

/** A further page of a list: its items and where the page after it starts (null at the end). */
public final class InfoItemsPage<T extends InfoItem> {
    private final List<T> items;
    private final Page nextPage;

    public InfoItemsPage(List<T> items, Page nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    public List<T> getItems() {
        return items;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
