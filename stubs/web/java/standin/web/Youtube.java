// Stand-in web services (not the real services): placeholder, filled in by the next step.
package standin.web;

import com.sun.net.httpserver.HttpExchange;

final class Youtube {
    private Youtube() {}

    static void handle(HttpExchange ex) throws Exception {
        Http.send(ex, 404, "text/plain", "not yet");
    }
}
