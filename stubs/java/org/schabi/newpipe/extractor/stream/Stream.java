// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

/** What audio and video streams share: the content (a URL when isUrl), its format and itag data. */
public abstract class Stream {
    private final String content;
    private final boolean isUrl;
    private final MediaFormat format;
    private final ItagItem itagItem;

    protected Stream(String content, boolean isUrl, MediaFormat format, ItagItem itagItem) {
        this.content = content;
        this.isUrl = isUrl;
        this.format = format;
        this.itagItem = itagItem;
    }

    public String getContent() {
        return content;
    }

    public boolean isUrl() {
        return isUrl;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public ItagItem getItagItem() {
        return itagItem;
    }
}
