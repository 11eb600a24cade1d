// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/** Holds the downloader that the extractor's calls fetch through, and the language they ask for. */
public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization;

    private NewPipe() {
    }

    public static void init(Downloader d, Localization localization, ContentCountry contentCountry) {
        downloader = d;
        NewPipe.localization = localization;
    }

    public static Localization getPreferredLocalization() {
        return localization;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
