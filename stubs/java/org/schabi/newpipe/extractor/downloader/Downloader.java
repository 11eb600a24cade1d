// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** Does the HTTP work for the extractor; the app supplies it through NewPipe.init. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
