// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** What the downloader got back; the stand-in reads only the status and the body. */
public final class Response {
    private final int responseCode;
    private final String responseBody;

    public Response(int responseCode, String responseMessage,
            Map<String, List<String>> responseHeaders, String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
