// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.services.youtube.ItagItem;

public final class AudioStream extends Stream {
    private final int averageBitrate;
    private final AudioTrackType audioTrackType;

    public AudioStream(String content, boolean isUrl, MediaFormat format, ItagItem itagItem,
            int averageBitrate, AudioTrackType audioTrackType) {
        super(content, isUrl, format, itagItem);
        this.averageBitrate = averageBitrate;
        this.audioTrackType = audioTrackType;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    /** Null when the service does not say which track this is. */
    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }
}
