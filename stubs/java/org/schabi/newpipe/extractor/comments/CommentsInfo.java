// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.comments;

import java.io.IOException;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** A video's first page of comments, or that comments are turned off. */
public final class CommentsInfo extends ListInfo<CommentsInfoItem> {
    private boolean commentsDisabled;
    private int commentsCount;

    public CommentsInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public static CommentsInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        return Extraction.comments(service, url);
    }

    /**
     * Ignores service and url, unlike the library, which pages via the comments extractor for that
     * url.
     */
    public static InfoItemsPage<CommentsInfoItem> getMoreItems(StreamingService service,
            String url, Page page) throws IOException, ExtractionException {
        return Extraction.more(page);
    }

    public boolean isCommentsDisabled() {
        return commentsDisabled;
    }

    public void setCommentsDisabled(boolean commentsDisabled) {
        this.commentsDisabled = commentsDisabled;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }
}
