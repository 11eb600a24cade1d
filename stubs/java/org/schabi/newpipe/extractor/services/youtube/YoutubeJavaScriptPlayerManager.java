// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.services.youtube;

public final class YoutubeJavaScriptPlayerManager {
    private YoutubeJavaScriptPlayerManager() {
    }

    /** Drops what the extractor keeps between calls; the stand-in keeps nothing. */
    public static void clearAllCaches() {
    }
}
