// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import java.util.Collections;
import java.util.List;

/** An info object whose items come in pages: the first page and where the next one starts. */
public abstract class ListInfo<T extends InfoItem> extends Info {
    private List<T> relatedItems = Collections.emptyList();
    private Page nextPage;

    protected ListInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public List<T> getRelatedItems() {
        return relatedItems;
    }

    public void setRelatedItems(List<T> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public Page getNextPage() {
        return nextPage;
    }

    public void setNextPage(Page nextPage) {
        this.nextPage = nextPage;
    }
}
