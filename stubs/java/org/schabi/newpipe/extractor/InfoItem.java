// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import java.util.Collections;
import java.util.List;

/** One entry of a list (a video, channel, playlist or comment). */
public abstract class InfoItem {
    private final String url;
    private final String name;
    private List<Image> thumbnails = Collections.emptyList();

    protected InfoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(List<Image> thumbnails) {
        this.thumbnails = thumbnails;
    }
}
