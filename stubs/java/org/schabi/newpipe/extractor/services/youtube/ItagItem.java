// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.services.youtube;

/** Per-format data of a stream; the project reads only its length in bytes. */
public final class ItagItem {
    private final long contentLength;

    public ItagItem(long contentLength) {
        this.contentLength = contentLength;
    }

    /** Length in bytes; 0 or less when unknown. */
    public long getContentLength() {
        return contentLength;
    }
}
