// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

/** A muxed (video with audio) or video-only stream. */
public final class VideoStream extends Stream {
    private final boolean videoOnly;
    private final int width;
    private final int height;
    private final int fps;
    private final int bitrate;

    public VideoStream(String content, boolean isUrl, MediaFormat format, ItagItem itagItem,
            boolean videoOnly, int width, int height, int fps, int bitrate) {
        super(content, isUrl, format, itagItem);
        this.videoOnly = videoOnly;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getBitrate() {
        return bitrate;
    }
}
