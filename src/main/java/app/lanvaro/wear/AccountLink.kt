/*
 * Runs a small HTTP server on the watch so a phone on the same network can hand over its account
 * cookies, and reports each stage to a Listener on the main thread. start() binds a port on a
 * background thread, asks for a Wi-Fi network and schedules a polling runnable. update() joins the
 * bound port with the current IPv4 address and reports only when that address changes. Each
 * connection gets its own thread, which serves the landing page or accepts a POST to /link. The
 * fields running, server, shownIp and wifi are marked volatile because the listening, client and
 * network callback threads read or write them.
 */
package app.lanvaro.wear

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.lanvaro.media.WatchLink
import app.lanvaro.media.YoutubeAccount
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import org.json.JSONObject

/**
 * Puxa a conta do celular pelo WiFi.
 *
 * Aqui o relógio sobe um servidor HTTP mínimo e mostra o endereço + um QR. O celular
 * abre a página servida pelo relógio e manda os cookies da conta para "/link".
 */
class AccountLink(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Every callback here reaches the main looper, either through update(), which runs only from
     * main-handler posts, or through an explicit main.post.
     */
    interface Listener {
        fun onReady(address: String, code: String, qr: Bitmap)
        /** Sem WiFi: não há como o celular alcançar o relógio. */
        fun onWaitingForWifi()
        fun onLinked(name: String)
        fun onError(message: String)
    }

    /**
     * Created once per instance and kept across stop() and start(); the same value goes into the
     * QR fragment and is passed to WatchLink.open for every POST body.
     */
    val code = WatchLink.newCode()

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    @Volatile private var server: ServerSocket? = null
    @Volatile private var shownIp: String? = null
    /**
     * Ensures onWaitingForWifi fires once per stretch without an address, not on every poll;
     * update() clears it as soon as an address appears.
     */
    private var waiting = false

    /**
     * A second call while running does nothing. The first poll runs 1500 ms later, and update()
     * returns early until listen() has stored the bound socket.
     */
    fun start() {
        if (running) return
        running = true
        Thread({ listen() }, "AccountLink").start()
        requestWifi()
        main.postDelayed(poll, 1500)
    }

    /**
     * Closing the server socket makes the blocked accept() throw, which ends the listen loop.
     * Client threads already handling a request run to their end.
     */
    fun stop() {
        running = false
        main.removeCallbacks(poll)
        runCatching { server?.close() }
        server = null
        // Forgotten, so a later start() shows the address and the QR again.
        shownIp = null
        waiting = false
        wifiCallback?.let { runCatching { connectivity?.unregisterNetworkCallback(it) } }
        wifiCallback = null
    }

    // Seguir a rede Wi-Fi dá o endereço certo e reage às trocas.
    @Volatile private var wifi: Network? = null
    private var connectivity: ConnectivityManager? = null
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The request drops the INTERNET capability, so a Wi-Fi network with no internet access still
     * matches. If the service is missing, no callback is registered and wifiAddress() relies only
     * on the interface scan.
     */
    private fun requestWifi() {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        connectivity = cm
        // These callbacks do not run on the main thread, so each one only posts update() there.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                wifi = network
                main.post { update() }
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                main.post { update() }
            }
            override fun onLost(network: Network) {
                // Clears the field only if the lost network is the one being tracked, so losing
                // some other network keeps the current one.
                if (wifi == network) wifi = null
                main.post { update() }
            }
        }
        wifiCallback = cb
        runCatching {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.requestNetwork(request, cb)
        }.onFailure { Log.w(TAG, "requestNetwork", it) }
    }

    /**
     * Rechecks every 1500 ms while no address is shown and every 5000 ms once one is. It stops
     * rescheduling itself after running turns false.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!running) return
            update()
            main.postDelayed(this, if (shownIp == null) 1500 else 5000)
        }
    }

    private fun update() {
        if (!running) return
        // Does nothing until listen() has bound a socket; listen() posts update() itself once it
        // has.
        val port = server?.localPort ?: return
        val ip = wifiAddress()
        if (ip == null) {
            // Forgetting the shown address ensures that when Wi-Fi returns, even with the same IP,
            // onReady fires again.
            shownIp = null
            if (!waiting) {
                waiting = true
                listener.onWaitingForWifi()
            }
            return
        }
        waiting = false
        if (ip == shownIp) return
        shownIp = ip

        val address = "$ip:$port"
        val bmp = qr("http://$address/#$code")
            ?: return listener.onError("Não foi possível gerar o QR")
        listener.onReady(address, code, bmp)
    }

    /**
     * Prefers the first non-loopback IPv4 address of the tracked Wi-Fi network. Otherwise it scans
     * interfaces whose names start with wlan or eth and are up, taking the first site-local IPv4
     * address. Any exception in the scan yields null.
     */
    private fun wifiAddress(): String? {
        wifi?.let { network ->
            val ip = connectivity?.getLinkProperties(network)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            if (ip != null) return ip.hostAddress
        }
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("eth")) }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }

    /**
     * Runs on its own thread. If stop() came in while binding, the new socket is closed at once
     * and never published.
     */
    private fun listen() {
        val s = bind() ?: run {
            main.post { listener.onError("Nenhuma porta livre no relógio") }
            return
        }
        if (!running) {
            runCatching { s.close() }
            return
        }
        server = s
        main.post { update() }

        while (running && !s.isClosed) {
            // An IOException, including the one caused by stop() closing the socket, ends the
            // accept loop.
            val client = try { s.accept() } catch (_: IOException) { break }
            Thread({ handle(client) }, "AccountLink-Client").start()
        }
    }

    private fun bind(): ServerSocket? {
        // Tries each port from WatchLink.DEFAULT_PORT up to 8100 inclusive. It sets reuseAddress
        // before bind and closes each socket that fails, then falls back to a port picked by the
        // system.
        for (p in WatchLink.DEFAULT_PORT..8100) {
            val socket = ServerSocket()
            try {
                return socket.apply {
                    reuseAddress = true
                    bind(InetSocketAddress(p))
                }
            } catch (_: Throwable) {
                socket.close()
            }
        }
        return runCatching { ServerSocket().apply { bind(InetSocketAddress(0)) } }.getOrNull()
    }

    private fun handle(client: Socket) {
        client.use { sock ->
            runCatching {
                // A client that stops sending for 20 seconds makes a read throw. runCatching logs
                // the error, and use closes the socket.
                sock.soTimeout = 20000
                val input = sock.getInputStream().buffered()
                val head = WatchLink.readHead(input) ?: return
                // A request line such as "POST /link?x=1 HTTP/1.1" gives the method "POST" and,
                // once the query is cut, the path "/link".
                val request = head.lineSequence().first().split(' ')
                val method = request.getOrElse(0) { "" }
                val path = request.getOrElse(1) { "" }.substringBefore('?')

                if (method == "GET" && (path == "/" || path.isEmpty())) {
                    return respond(sock, 200, "text/html; charset=utf-8", PAGE)
                }
                if (method != "POST" || path != "/link") {
                    return respond(sock, 404, "text/plain", "Not found")
                }

                val len = WatchLink.header(head, "content-length")?.toIntOrNull() ?: -1
                // A missing or unparsable Content-Length becomes -1 and is refused along with zero
                // and anything over 65536 bytes.
                if (len !in 1..65536) return respondJson(sock, 411, false, "Tamanho inválido")
                val body = String(WatchLink.readExactly(input, len))

                // A body that WatchLink.open rejects for this code gets a 403 and changes nothing.
                val plain = WatchLink.open(code, body)
                    ?: return respondJson(sock, 403, false, "Código errado. Confira o código mostrado no relógio.")
                val cookies = JSONObject(plain).optString("cookies")
                if (!YoutubeAccount.importCookies(context, cookies)) {
                    return respondJson(sock, 400, false, "O celular não está com uma conta do YouTube conectada.")
                }
                // If reading the account info throws, the name falls back to an empty string.
                val name = runCatching { YoutubeAccount.info(context).optString("name") }.getOrNull().orEmpty()
                respondJson(sock, 200, true, name = name)
                // The JSON response is written before the listener is told, so the phone gets its
                // answer first.
                main.post { listener.onLinked(name) }
            }.onFailure { Log.w(TAG, "client", it) }
        }
    }

    private fun respondJson(c: Socket, status: Int, ok: Boolean, error: String = "", name: String = "") {
        // All three keys are always present, for example {"ok":false,"error":"Tamanho
        // inválido","name":""}.
        val body = JSONObject().put("ok", ok).put("error", error).put("name", name).toString()
        respond(c, status, "application/json", body)
    }

    private fun respond(c: Socket, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        // Statuses 400 and 411 have no case of their own and go out with the reason "Error".
        val reason = when (status) { 200 -> "OK"; 403 -> "Forbidden"; 404 -> "Not Found"; else -> "Error" }
        c.getOutputStream().run {
            // Content-Length counts the UTF-8 bytes rather than the characters, which matters for
            // the accented Portuguese text. Connection: close matches the socket being closed
            // right after the response.
            write("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes); flush()
        }
    }

    /** Desenha o QR num bitmap, com 6 px por módulo. */
    private fun qr(text: String): Bitmap? = runCatching {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        // Passing 0 for width and height keeps the matrix at one module per cell plus the 2-module
        // margin. For example, a 29-module symbol becomes 33 cells, or a 198-pixel bitmap.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val scale = 6
        val side = bits.width * scale
        Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565).apply {
            for (y in 0 until bits.width) for (x in 0 until bits.width) {
                val black = bits[x, y]
                for (dy in 0 until scale) for (dx in 0 until scale) {
                    // Every module fills a 6 by 6 block of pixels, and the matrix is square, so
                    // its width serves for both axes.
                    setPixel(x * scale + dx, y * scale + dy, if (black) Color.BLACK else Color.WHITE)
                }
            }
        }
    }.getOrNull()

    private companion object {
        const val TAG = "AccountLink"

        // The script keeps only letters and digits from the fragment. It passes the host and code
        // to the phone app through an intent URL on Android, or the lanvaro scheme elsewhere,
        // and opens it after 300 ms when a code is present.
        val PAGE = """<!doctype html><html lang="pt-BR"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>Lanvaro · Conectar relógio</title>
<style>
  :root{color-scheme:dark}
  body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;
       background:#0a0a0a;color:#f2f2f2;font:16px/1.45 system-ui,sans-serif}
  main{max-width:360px;padding:24px;text-align:center}
  h1{font-size:22px;margin:0 0 8px}
  p{color:#b5b5b5;margin:0 0 24px}
  a{display:block;padding:14px 20px;border-radius:999px;background:#e5202e;color:#fff;
    font-weight:600;text-decoration:none;min-height:20px}
  a:focus-visible{outline:3px solid #fff;outline-offset:3px}
  small{display:block;margin-top:16px;color:#8a8a8a}
</style></head><body><main>
<h1>Conectar o relógio</h1>
<p>Abra o Lanvaro neste celular para enviar sua conta do YouTube ao relógio.</p>
<a id="open" href="#">Abrir no Lanvaro</a>
<small>O celular precisa estar com a conta conectada (Você › Entrar).</small>
</main><script>
  var k = location.hash.slice(1).replace(/[^A-Za-z0-9]/g, '');
  var q = 'h=' + encodeURIComponent(location.host) + '&k=' + encodeURIComponent(k);
  var link = /Android/i.test(navigator.userAgent)
    ? 'intent://link?' + q + '#Intent;scheme=lanvaro;package=app.lanvaro.mobile;end'
    : 'lanvaro://link?' + q;
  var a = document.getElementById('open');
  a.href = link;
  if (k) setTimeout(function(){ location.href = link; }, 300);
</script></body></html>"""
    }
}
