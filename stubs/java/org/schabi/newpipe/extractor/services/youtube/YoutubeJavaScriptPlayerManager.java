// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.Extraction;

public final class YoutubeJavaScriptPlayerManager {
    private YoutubeJavaScriptPlayerManager() {
    }

    /** Drops what the extractor keeps between calls, so the next call starts afresh. */
    public static void clearAllCaches() {
        Extraction.clearCaches();
    }
}
