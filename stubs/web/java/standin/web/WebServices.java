// Stand-in for the web services the app calls (not the real services): one small HTTPS server
// on 127.0.0.1:443, started in-process, that answers from the data files in stubs/web/data.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one HTTPS server on local port 443, using the key in server.p12. It passes each request,
 * by its Host header, to the handler for that service, and answers 404 for any host it does not
 * know.
 */
public final class WebServices {
    /** Folder of the stand-in's files; runs start in the project's root. */
    public static final File DIR = new File(System.getProperty("standin.dir", "stubs/web"));
    private static HttpsServer server;

    private WebServices() {}

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/", WebServices::route);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    private static void route(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            switch (host) {
                case "www.youtube.com", "youtube.com", "m.youtube.com", "music.youtube.com" -> Youtube.handle(ex);
                case "youtubei.googleapis.com" -> PlayerApi.handle(ex);
                case "i.ytimg.com", "media.googlevideo.com", "manifest.googlevideo.com" -> Media.handle(ex);
                case "lrclib.net" -> Lyrics.handle(ex);
                case "gql.twitch.tv", "usher.ttvnw.net", "video-weaver.ttvnw.net" -> TwitchApi.handle(ex);
                default -> Http.send(ex, 404, "text/plain", "no such host: " + host);
            }
        } catch (Exception e) {
            Http.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }
}
