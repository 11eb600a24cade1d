// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.feed;

import java.io.IOException;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** A channel's latest uploads. */
public final class FeedInfo extends ListInfo<StreamInfoItem> {
    public FeedInfo(String url, String id, String name) {
        super(url, id, name);
    }

    public static FeedInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        return Extraction.feed(url);
    }
}
