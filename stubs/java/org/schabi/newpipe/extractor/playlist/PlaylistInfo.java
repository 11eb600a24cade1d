// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.ListInfo;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public final class PlaylistInfo extends ListInfo<StreamInfoItem> {
    private String uploaderName;
    private String uploaderUrl;
    private List<Image> thumbnails = Collections.emptyList();
    private long streamCount;

    public PlaylistInfo(String url, String id, String name) {
        super(url, id, name);
    }

    /**
     * The service argument is ignored here, whereas the library gets the playlist's extractor from
     * it.
     */
    public static PlaylistInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        return Extraction.playlist(url);
    }

    /**
     * Only the page is used here, whereas the library also needs the service and url to fetch the
     * next items.
     */
    public static InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url,
            Page page) throws IOException, ExtractionException {
        return Extraction.more(page);
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public void setUploaderName(String uploaderName) {
        this.uploaderName = uploaderName;
    }

    public String getUploaderUrl() {
        return uploaderUrl;
    }

    public void setUploaderUrl(String uploaderUrl) {
        this.uploaderUrl = uploaderUrl;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(List<Image> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public long getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(long streamCount) {
        this.streamCount = streamCount;
    }
}
