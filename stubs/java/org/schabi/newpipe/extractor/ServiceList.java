// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

/** The one service this project uses. */
public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService(
            "https://www.youtube.com/results?search_query=",
            "https://www.youtube.com/feed/");

    private ServiceList() {
    }
}
