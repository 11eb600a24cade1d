// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4("mp4"),
    M4A("m4a"),
    WEBM("webm"),
    WEBMA("webm");

    private final String suffix;

    MediaFormat(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
