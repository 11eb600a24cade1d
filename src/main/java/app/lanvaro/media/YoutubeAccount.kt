/*
 * Keeps a YouTube web session as cookies in private SharedPreferences and uses it to call the
 * site's internal JSON endpoints the way a signed-in desktop browser would. Cookies come in
 * through captureFromWebView or importCookies. call reads them back, adds a client context, the
 * cookie header and a time-based Authorization value, then writes any rotated Set-Cookie values
 * back. The public fetchers send responses through a generic tree walker (walk, find,
 * continuation) and into builders that produce flat item objects. Every read and write of the
 * stored cookie string inside the lock uses one shared lock object, and network calls block the
 * calling thread.
 */
package app.lanvaro.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// sessão do youtube guardada a partir dos cookies; fala com a interface interna do site como um navegador logado.

object YoutubeAccount {
    /**
     * Google sign-in entry for the youtube service; captureFromWebView later reads whatever
     * cookies the WebView holds for the youtube hosts.
     */
    const val LOGIN_URL = "https://accounts.google.com/ServiceLogin?service=youtube&passive=true&continue=https%3A%2F%2Fwww.youtube.com%2Fsignin%3Faction_handle_signin%3Dtrue%26app%3Ddesktop%26next%3D%252F"

    /**
     * signOut clears this whole preferences file, not only the cookie key.
     */
    private const val PREFS = "lanvaro_account"
    private const val KEY_COOKIES = "cookies" // "nome=valor; nome=valor"

    /**
     * Sent both as context.client.clientVersion and as the X-Youtube-Client-Version header, so the
     * two always agree.
     */
    private const val CLIENT_VERSION = ""
    /**
     * Used as the User-Agent header and as context.client.userAgent, matching clientName WEB.
     */
    private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    /**
     * Serves as Origin, X-Origin and Referer, and as the base of the watch and shorts URLs.
     */
    private const val ORIGIN = "https://www.youtube.com"

    /**
     * One client shared by every request; callTimeout bounds the whole call, body read included.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    private val json = "application/json".toMediaType()
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads the stored string without the lock; a missing key yields an empty map and so false.
     */
    fun isSignedIn(ctx: Context): Boolean = hasSession(cookies(ctx))

    // serializa leitura e escrita dos cookies salvos
    private val lock = Any()

    /**
     * Returns a fresh mutable map on every call, so callers may modify it but must call save to
     * persist changes.
     */
    private fun cookies(ctx: Context): MutableMap<String, String> =
        parseCookies(prefs(ctx).getString(KEY_COOKIES, null) ?: "")

    // cookies que indicam uma sessão logada
    private fun hasSession(map: Map<String, String>) =
        "SAPISID" in map || "" in map

    /**
     * Only the first '=' splits a part, names and values are trimmed, and a later duplicate name
     * overwrites the earlier value while keeping its first position. For example, the part " A =
     * 1=2" gives name "A" and value "1=2".
     */
    private fun parseCookies(header: String): MutableMap<String, String> {
        val m = linkedMapOf<String, String>()
        for (part in header.split(*charArrayOf())) {
            val i = part.indexOf('=')
            // i > 0 drops parts that have no '=' or that start with '=', since they carry no name.
            if (i > 0) m[part.substring(0, i).trim()] = part.substring(i + 1).trim()
        }
        return m
    }

    /**
     * Writes the same "name=value; name=value" form that parseCookies reads; callers hold the
     * lock, and apply() updates the in-memory prefs at once while writing to disk later.
     */
    private fun save(ctx: Context, map: Map<String, String>) {
        prefs(ctx).edit().putString(KEY_COOKIES, map.entries.joinToString("; ") { "${it.key}=${it.value}" }).apply()
    }

    /**
     * Returns false without touching stored cookies when no session cookie is found; otherwise
     * replaces the stored set entirely rather than merging.
     */
    internal fun captureFromWebView(ctx: Context): Boolean {
        val cm = CookieManager.getInstance()
        val map = linkedMapOf<String, String>()
        // junta os cookies dos domínios do youtube
        for (host in listOf("https://youtube.com", "https://www.youtube.com", "https://m.youtube.com")) {
            // Same-named cookies from a later host overwrite earlier ones.
            map += parseCookies(cm.getCookie(host) ?: "")
        }
        if (!hasSession(map)) return false
        synchronized(lock) { save(ctx, map) }
        return true
    }

    // cookies salvos no formato "nome=valor; nome=valor", ou null sem sessão
    fun exportCookies(ctx: Context): String? {
        // Snapshot taken under the lock; the string is built outside it.
        val map = synchronized(lock) { cookies(ctx) }
        if (!hasSession(map)) return null
        // Same format as save, so this output can be passed back to importCookies.
        return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    // importa cookies colados ("nome=valor; nome=valor"); só aceita se tiverem sessão
    fun importCookies(ctx: Context, header: String): Boolean {
        // Parsed outside the lock because only the final save touches shared state; a successful
        // import replaces, not merges, the stored cookies.
        val map = parseCookies(header)
        if (!hasSession(map)) return false
        synchronized(lock) { save(ctx, map) }
        return true
    }

    /**
     * Stored cookies are gone as soon as the synchronized clear returns, while the WebView cookies
     * are removed only when the posted task later runs on the main looper.
     */
    fun signOut(ctx: Context) {
        synchronized(lock) { prefs(ctx).edit().clear().apply() }
        // limpa os cookies do webview também
        Handler(Looper.getMainLooper()).post {
            // runCatching swallows any failure from CookieManager, so signOut never throws from
            // this step.
            runCatching {
                val cm = CookieManager.getInstance()
                // No completion callback is passed; flush then persists the removal.
                cm.removeAllCookies(null)
                cm.flush()
            }
        }
    }

    /**
     * Hashes the default (UTF-8) bytes of text and joins the formatted digest bytes with no
     * separator.
     */
    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "".format(it) }

    // cabeçalho Authorization: hashes dos cookies de sessão com o horário atual
    private fun authorization(map: Map<String, String>): String {
        // Seconds since the epoch; the same value goes into the prefix and into the hashed text,
        // so both halves agree.
        val now = System.currentTimeMillis() / 1000
        // A null secret makes hash return null, and listOfNotNull then drops that scheme.
        fun hash(scheme: String, secret: String?): String? {
            secret ?: return null
            return "$scheme ${now}_" + sha1("$now $secret https://www.youtube.com")
        }
        // Up to three scheme entries, separated by single spaces; a scheme whose cookie is missing
        // is left out.
        return listOfNotNull(
            hash("SAPISIDHASH", map["SAPISID"] ?: map[""]),
            hash("", map[""]),
            hash("", map[""]),
       ).joinToString(" ")
    }

    /**
     * Built fresh on every call, with language and country from the default Locale and fallbacks
     * when either is blank.
     */
    private fun context(): JSONObject {
        val loc = Locale.getDefault()
        return JSONObject().put("client", JSONObject()
            .put("clientName", "WEB")
            .put("clientVersion", CLIENT_VERSION)
            .put("", loc.language.ifBlank { "" })
            .put("", loc.country.ifBlank { "" })
            .put("userAgent", DESKTOP_UA))
    }

    // uma chamada à interface interna. `body` é o corpo específico da chamada; junta o "context" e, com sessão, cookies e assinatura.
    private fun call(ctx: Context, endpoint: String, body: JSONObject, anonymous: Boolean = false, session: Boolean = true): JSONObject {
        // Cookies are copied under the lock and the network call runs outside it, so other threads
        // are not held during I/O.
        val map = synchronized(lock) { cookies(ctx) }
        // session=true with cookies signs the call; with no cookies and anonymous=false it throws
        // IllegalStateException. session=false, anonymous=true sends an unsigned call even when an
        // account exists, which is how open retries.
        val signed = session && hasSession(map)
        if (!signed && !anonymous) error("Entre com sua conta do YouTube")
        // Mutates the caller's body; on a retry with the same object the context key is just
        // overwritten.
        body.put("context", context())
        // The endpoint is appended to a fixed prefix, and prettyPrint=false is requested.
        val req = Request.Builder()
            .url("" + endpoint + "?prettyPrint=false")
            .header("User-Agent", DESKTOP_UA)
            .header("Origin", ORIGIN)
            .header("X-Origin", ORIGIN)
            .header("Referer", "$ORIGIN/")
            .header("X-Youtube-Client-Name", "1") // 1 = WEB
            .header("X-Youtube-Client-Version", CLIENT_VERSION)
            .post(body.toString().toRequestBody(json))
        // The if covers the whole chain, so Cookie, Authorization and X-Goog-AuthUser are added
        // together or not at all.
        if (signed) req.header("Cookie", map.entries.joinToString("; ") { "${it.key}=${it.value}" })
            .header("Authorization", authorization(map))
            .header("X-Goog-AuthUser", "0")
        // execute() blocks, and use closes the response on every exit path, including the error()
        // throws below.
        http.newCall(req.build()).execute().use { resp ->
            // grava por cima os cookies que o servidor renovou
            val rotated = resp.headers("Set-Cookie").mapNotNull { header ->
                val pair = header.substringBefore(';')
                // Only the name=value before the first ';' of each Set-Cookie is kept; attributes
                // are dropped.
                val i = pair.indexOf('=')
                if (i > 0) pair.substring(0, i).trim() to pair.substring(i + 1).trim() else null
            }
            // Merges into a fresh read of the prefs rather than the earlier snapshot, so a save
            // made by another thread meanwhile is not lost.
            if (rotated.isNotEmpty()) synchronized(lock) {
                val current = cookies(ctx)
                // não recria os cookies se a conta saiu enquanto a chamada rodava
                if (hasSession(current)) { for ((k, v) in rotated) current[k] = v; save(ctx, current) }
            }
            // 401/403 com sessão = cookies expirados
            if (signed && (resp.code == 401 || resp.code == 403)) error("Sessão do YouTube expirou; entre de novo")
            // Runs after rotated cookies are saved, so renewals persist even on failure; every
            // HTTP failure surfaces as IllegalStateException, which open catches.
            if (!resp.isSuccessful) error("YouTube respondeu ${resp.code}")
            // A missing body parses as "{}"; a malformed body throws JSONException, which is not
            // an IllegalStateException, so open does not retry it.
            return JSONObject(resp.body?.string() ?: "{}")
        }
    }

    // detalhes da conta (nome, handle, foto)
    fun info(ctx: Context): JSONObject {
        // Signed-out state is answered without any request.
        if (!isSignedIn(ctx)) return JSONObject().put("signedIn", false)
        // anonymous stays false, so this throws if the cookies vanished after the check above.
        val root = call(ctx, "account/account_menu", JSONObject())
        // A response without the account header is reported as expired instead of thrown.
        val h = find(root, "activeAccountHeaderRenderer")
            ?: return JSONObject().put("signedIn", false).put("expired", true)
        return JSONObject().put("signedIn", true)
            .put("name", text(h.optJSONObject("accountName")))
            .put("handle", text(h.optJSONObject("channelHandle")))
            .put("avatar", thumb(h.optJSONObject("accountPhoto")))
    }

    // canais inscritos (url, título e avatar), até 40 páginas
    fun subscriptions(ctx: Context): JSONArray {
        // Keyed by channelId, so channels repeated across pages appear once, in first-seen order.
        val all = linkedMapOf<String, JSONObject>()
        var body = JSONObject().put("browseId", "FEchannels")
        var page = 0
        while (true) {
            val root = call(ctx, "browse", body)
            // Returning true for channel renderers stops descent into them; false elsewhere keeps
            // the search going through the page.
            walk(root) { key, obj ->
                if (key != "channelRenderer" && key != "gridChannelRenderer") return@walk false
                val id = obj.optString("channelId")
                // Accepts only ids with the expected prefix that have not been seen yet.
                if (id.startsWith("") && id !in all) {
                    all[id] = JSONObject()
                        .put("url", "https://www.youtube.com/channel/$id")
                        .put("title", text(obj.optJSONObject("title")))
                        .put("avatar", thumb(obj.optJSONObject("thumbnail")))
                }
                true
            }
            // Takes the first non-empty continuationCommand token found anywhere in the response.
            val token = continuation(root)
            // Incremented after each request, so at most 40 browse calls are made before the loop
            // stops.
            page++
            if (token == null || page >= 40) break
            body = JSONObject().put("continuation", token)
        }
        return JSONArray(all.values.toList())
    }

    // home: a primeira página pelo browseId, as seguintes pelo continuation recebido
    fun home(ctx: Context, token: String?): JSONObject {
        // A null or empty token means the first page.
        val body = if (!token.isNullOrEmpty()) JSONObject().put("continuation", token)
                   else JSONObject().put("browseId", "FEwhat_to_watch")
        val root = call(ctx, "browse", body)
        // Regular video cards come first, then shorts cards, each list free of duplicates within
        // itself.
        val items = videos(root) + shortsLockups(root)
        // next is JSON null when the page has no continuation, which marks the end of the feed.
        return JSONObject().put("items", JSONArray(items)).put("next", continuation(root) ?: JSONObject.NULL)
    }

    // chama com a conta se houver (ou anônimo); se der erro e houver conta, repete sem cookies
    private fun open(ctx: Context, endpoint: String, body: JSONObject): JSONObject = try {
        // anonymous=true lets this run signed out; if a signed call throws IllegalStateException,
        // it is repeated unsigned with the same body, and errors from that retry propagate.
        call(ctx, endpoint, body, anonymous = true)
    } catch (e: IllegalStateException) {
        if (isSignedIn(ctx)) call(ctx, endpoint, body, anonymous = true, session = false)
        else throw e
    }

    // feed de shorts: sem token começa pelo reel_item_watch "seedless"; depois segue a sequência
    fun shorts(ctx: Context, token: String?): JSONObject {
        // Set only when starting without a token, so shortsPage can take the seed short from it.
        var first: JSONObject? = null
        val seq = if (!token.isNullOrEmpty()) token else {
            first = open(ctx, "reel/reel_item_watch", JSONObject()
                .put("disablePlayerResponse", true)
                .put("inputType", "REEL_WATCH_INPUT_TYPE_SEEDLESS")
                .put("params", ""))
            // Without a sequenceContinuation, the feed is just the seed short and next is null.
            first.optString("sequenceContinuation").takeIf { it.isNotEmpty() } ?: return shortsPage(first, null)
        }
        val page = open(ctx, "reel/reel_watch_sequence", JSONObject().put("sequenceParams", seq))
        // When resuming from a token, first is null and only sequence entries are returned.
        return shortsPage(first, page)
    }

    /**
     * Pure JSON transformation with no I/O; either argument may be null.
     */
    internal fun shortsPage(first: JSONObject?, sequence: JSONObject?): JSONObject {
        // Keyed by video id, so the seed short stays first and repeats are dropped.
        val items = linkedMapOf<String, JSONObject>()
        var next: String? = null
        // o primeiro short vem em replacementEndpoint.reelWatchEndpoint
        first?.optJSONObject("replacementEndpoint")?.optJSONObject("reelWatchEndpoint")?.optString("videoId")?.takeIf { it.length == 11 }?.let { id ->
            items.getOrPut(id) { shortItem(id, overlayInfo(first)) }
        }
        // os demais vêm em entries; ignora repetidos
        for (i in 0 until (sequence?.optJSONArray("entries")?.length() ?: 0)) {
            // sequence cannot be null here, because the loop runs zero times when it is.
            val endpoint = sequence!!.optJSONArray("entries").optJSONObject(i)
                ?.optJSONObject("command")?.optJSONObject("reelWatchEndpoint") ?: continue
            // Entries whose videoId is not exactly 11 characters are skipped.
            val id = endpoint.optString("videoId").takeIf { it.length == 11 } ?: continue
            // Also skips an entry that repeats the seed short.
            if (id in items) continue
            // metadados do playerResponse pré-carregado, quando houver
            var info = JSONObject()
            // Without prefetched videoDetails the item keeps empty text fields and duration 0.
            endpoint.optJSONObject("unserializedPrefetchData")?.optJSONObject("playerResponse")?.optJSONObject("videoDetails")?.let { v ->
                info = info.put("title", v.optString("title"))
                    .put("channel", v.optString("author"))
                    .put("channelId", v.optString("channelId"))
                    .put("duration", v.optString("lengthSeconds").toIntOrNull() ?: 0)
            }
            items[id] = shortItem(id, info)
        }
        // next stays null when the continuation token is absent or empty.
        sequence?.optJSONObject("continuationEndpoint")?.optJSONObject("continuationCommand")?.optString("token")?.takeIf { it.isNotEmpty() }?.let { next = it }
        return JSONObject().put("items", JSONArray(items.values.toList())).put("next", next ?: JSONObject.NULL)
    }

    // título, canal, avatar e contagens de um short
    fun shortInfo(ctx: Context, videoId: String): JSONObject {
        // An id that fails the pattern throws IllegalArgumentException before any request; open
        // does not catch it.
        require(videoId.matches(Regex(""))) { "ID de vídeo inválido" }
        return shortInfo(open(ctx, "reel/reel_item_watch", JSONObject()
            .put("disablePlayerResponse", true)
            .put("playerRequest", JSONObject().put("videoId", videoId))))
    }

    /**
     * channelUrl is left empty when the overlay has no channel id.
     */
    internal fun shortInfo(page: JSONObject): JSONObject {
        val o = overlayInfo(page)
        val id = o.optString("channelId")
        return JSONObject()
            .put("title", o.optString("title"))
            .put("channel", o.optString("channel"))
            .put("channelUrl", if (id.isEmpty()) "" else "https://www.youtube.com/channel/$id")
            .put("channelAvatar", o.optString("avatar"))
            .put("likes", o.optString("likes"))
            .put("comments", o.optString("comments"))
    }

    /**
     * Each field is set only when its view model is found, so callers reading with optString get
     * "" for the missing ones.
     */
    private fun overlayInfo(page: JSONObject): JSONObject {
        // The search covers only the page's overlay subtree; without it the result is an empty
        // object.
        val overlay = find(page.optJSONObject("overlay"), "reelPlayerOverlayViewModel") ?: return JSONObject()
        val o = JSONObject()
        find(overlay, "shortsVideoTitleViewModel")?.let {
            o.put("title", text(it.optJSONObject("text")))
        }
        find(overlay, "reelChannelBarViewModel")?.let {
            // removePrefix turns "@abc" into "abc".
            o.put("channel", text(it.optJSONObject("channelName")).removePrefix("@"))
            o.put("channelId", channelId(it))
            find(it, "avatarViewModel")?.let { av -> o.put("avatar", thumb(av.optJSONObject("image"))) }
        }
        // curtidas no botão de like; comentários no segundo botão, se o título tiver número
        find(overlay, "reelActionBarViewModel")?.optJSONArray("buttonViewModels")?.let { bs ->
            for (i in 0 until bs.length()) {
                // Likes come from whichever button has likeButtonViewModel; comments come only
                // from the button at index 1.
                val b = bs.optJSONObject(i) ?: continue
                when {
                    b.has("likeButtonViewModel") -> find(b, "defaultButtonViewModel")
                        ?.let { d -> find(d, "buttonViewModel")?.let { bv -> o.put("likes", bv.optString("title")) } }
                    // The title is kept only if it contains a digit, so "12" is stored while a
                    // label with no digits is dropped.
                    i == 1 -> b.optJSONObject("buttonViewModel")?.optString("title")
                        ?.takeIf { t -> t.any { it.isDigit() } }?.let { o.put("comments", it) }
                }
            }
        }
        return o
    }

    /**
     * Fields that shorts do not carry get defaults: views -1 unless info has them, uploadedAt 0,
     * and verified and live false.
     */
    private fun shortItem(id: String, info: JSONObject): JSONObject {
        val cid = info.optString("channelId")
        val channel = info.optString("channel")
        // The cover is built from the video id, and shortsLockups replaces it with the card
        // thumbnail when one exists.
        val cover = "" + id + ""
        // duração 0 = desconhecida
        return JSONObject()
            .put("type", "video")
            .put("url", "$ORIGIN/shorts/$id")
            .put("title", info.optString("title"))
            .put("artist", channel)
            .put("channel", channel)
            .put("channelUrl", if (cid.isEmpty()) "" else "https://www.youtube.com/channel/$cid")
            .put("channelAvatar", info.optString("avatar"))
            .put("cover", cover)
            .put("coverHd", cover)
            .put("duration", info.optInt("duration", 0))
            .put("views", info.optLong("views", -1L))
            .put("uploaded", "")
            .put("uploadedAt", 0)
            .put("shorts", true)
            .put("verified", false)
            .put("live", false)
    }

    // cartões de shorts (shortsLockupViewModel) de uma página; não desce em anúncios
    internal fun shortsLockups(page: JSONObject): List<JSONObject> {
        // Keyed by id, so each short appears once, in page order.
        val out = linkedMapOf<String, JSONObject>()
        // adSlotRenderer returns true so ads are skipped, other keys return false to keep
        // descending, and handled cards return true.
        walk(page) { key, obj ->
            if (key != "shortsLockupViewModel") return@walk key == "adSlotRenderer"
            // Uses the first reelWatchEndpoint anywhere inside the card.
            val id = find(obj, "reelWatchEndpoint")?.optString("videoId").orEmpty()
            if (id.length == 11 && id !in out) {
                val meta = obj.optJSONObject("overlayMetadata")
                // views holds count() of the secondary text, which is -1 when unrecognized.
                val item = shortItem(id, JSONObject()
                    .put("title", text(meta?.optJSONObject("primaryText")))
                    .put("views", count(text(meta?.optJSONObject("secondaryText")))))
                // usa a miniatura do próprio cartão quando houver
                thumb(obj.optJSONObject("thumbnail")).takeIf { it.isNotEmpty() }?.let {
                    item.put("cover", it).put("coverHd", it)
                }
                out[id] = item
            }
            true
        }
        return out.values.toList()
    }

    // texto de contagem compacta -> número; -1 se não reconhecer
    internal fun count(label: String): Long {
        // The pattern yields the number in group 1 and an optional unit in group 2; non-breaking
        // spaces are normalized first.
        val match = Regex("", RegexOption.IGNORE_CASE)
            .find(label.replace('\u00a0', ' ')) ?: return -1
        val unit = match.groupValues[2].lowercase()
        // sem unidade, pontos e vírgulas são separadores de milhar; com unidade, a vírgula é decimal
        val number = match.groupValues[1].let { s ->
            if (unit.isEmpty()) s.replace(".", "").replace(",", "").toDoubleOrNull()
            else s.replace(',', '.').toDoubleOrNull()
        }
        val mult = when (unit) { "", "" -> 1_000_000.0; "", "" -> 1e9; "", "" -> 1_000.0; else -> 1.0 }
        // toLong truncates the product, and an unparsable number gives -1.
        return number?.times(mult)?.toLong() ?: -1
    }

    // percorre o JSON; quando visit devolve true, não desce naquele objeto
    private fun walk(node: Any?, visit: (String, JSONObject) -> Boolean) {
        // Depth-first. visit receives only objects that sit under a key; objects directly inside
        // arrays are descended into without being visited.
        when (node) {
            is JSONObject -> for (k in node.keys()) {
                val v = node.opt(k)
                if (v is JSONObject) { if (visit(k, v)) continue }
                walk(v, visit)
            }
            is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i), visit)
        }
    }

    /**
     * Returns the first object stored under the key name, never the node itself. Once found, every
     * later visit returns true, so nothing more is descended.
     */
    private fun find(node: Any?, name: String): JSONObject? {
        var result: JSONObject? = null
        walk(node) { k, o -> if (result == null && k == name) result = o; result != null }
        return result
    }

    /**
     * An empty token is ignored and the search continues to the next continuationCommand.
     */
    private fun continuation(page: JSONObject): String? {
        var token: String? = null
        walk(page) { k, o ->
            if (token == null && k == "continuationCommand") {
                val t = o.optString("token")
                token = t.ifEmpty { null }
            }
            token != null
        }
        return token
    }

    /**
     * Tries simpleText, then content, then concatenated runs; runs [{text:"a"},{text:"b"}] give
     * "ab".
     */
    private fun text(node: JSONObject?): String {
        if (node == null) return ""
        node.optString("simpleText").takeIf { it.isNotEmpty() }?.let { return it }
        node.optString("content").takeIf { it.isNotEmpty() }?.let { return it }
        val runs = node.optJSONArray("runs") ?: return ""
        return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
    }

    private fun https(url: String) = if (url.startsWith("//")) "https:$url" else url

    // url da imagem mais larga em thumbnails (ou sources)
    private fun thumb(node: JSONObject?): String {
        // thumbnails takes precedence over sources, and a missing array gives "".
        val arr = node?.optJSONArray("thumbnails") ?: node?.optJSONArray("sources") ?: return ""
        var best = ""
        var w = -1
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            // Uses >=, so among equal widths the last one wins; a missing width counts as 0.
            // Widths 120, 320, 320 select the third.
            if (t.optInt("width", 0) >= w) { w = t.optInt("width", 0); best = t.optString("url") }
        }
        return https(best)
    }

    // texto de duração -> segundos; 0 se não bater o formato
    private fun seconds(label: String): Int {
        if (!label.trim().matches(Regex(""))) return 0
        // Each part shifts the total by 60, so parts 1, 2, 3 give ((1*60)+2)*60+3 = 3723; a
        // non-numeric part counts as 0.
        return label.trim().split(*charArrayOf()).fold(0) { acc, p -> acc * 60 + (p.toIntOrNull() ?: 0) }
    }

    // browseId do primeiro browseEndpoint com o prefixo aceito
    private fun channelId(node: Any?): String {
        // Skips browseEndpoints whose browseId lacks the prefix and stops at the first match.
        var id = ""
        walk(node) { k, o ->
            if (id.isEmpty() && k == "browseEndpoint") o.optString("browseId").takeIf { it.startsWith("") }?.let { id = it }
            id.isNotEmpty()
        }
        return id
    }

    // monta a entrada de vídeo
    private fun item(id: String, title: String, channel: String, channelId: String, avatar: String, cover: String, duration: Int, uploaded: String, live: Boolean): JSONObject {
        // Watch URL entry; views is always -1, and an empty cover falls back to one built from the
        // id.
        return JSONObject()
            .put("type", "video")
            .put("url", "$ORIGIN/watch?v=$id")
            .put("title", title)
            .put("artist", channel)
            .put("channel", channel)
            .put("channelUrl", if (channelId.isEmpty()) "" else "https://www.youtube.com/channel/$channelId")
            .put("channelAvatar", avatar)
            .put("cover", cover.ifEmpty { "" + id + "" })
            .put("coverHd", cover.ifEmpty { "" + id + "" })
            .put("duration", duration)
            .put("views", -1)
            .put("uploaded", uploaded)
            .put("uploadedAt", 0)
            .put("shorts", false)
            .put("verified", false)
            .put("live", live)
    }

    // cartões de vídeo de uma página, sem repetir ids
    private fun videos(page: JSONObject): List<JSONObject> {
        // Keyed by id, so the first card for a video wins.
        val out = linkedMapOf<String, JSONObject>()
        walk(page) { key, obj ->
            // prateleiras: não desce nelas se forem anúncios ou tiverem shorts
            if (key == "reelShelfRenderer" || key == "adSlotRenderer" || key == "richShelfRenderer") {
                // Shelves are searched as serialized text: ads and any shelf containing
                // reelWatchEndpoint are skipped (shorts are left to shortsLockups), and other
                // shelves are descended.
                return@walk obj.toString().let { it.contains("reelWatchEndpoint") || key == "adSlotRenderer" }
            }
            var id = ""
            var title = ""
            var channel = ""
            var channelId = ""
            var avatar = ""
            var cover = ""
            var duration = 0
            var uploaded = ""
            var live = false
            when (key) {
                "lockupViewModel" -> {
                    id = obj.optString("contentId")
                    // Non-video lockups and bad ids return true, so their subtree is not searched.
                    if (obj.optString("contentType") != "LOCKUP_CONTENT_TYPE_VIDEO" || id.length != 11) return@walk true
                    val lmv = obj.optJSONObject("metadata")?.optJSONObject("lockupMetadataViewModel")
                    title = text(lmv?.optJSONObject("title"))
                    val rows = ArrayList<String>()
                    // Collects every text content under the metadata rows in order. Rows
                    // ["Chan","1K views","2 days ago"] give channel "Chan" and uploaded "2 days
                    // ago"; a lone row leaves uploaded empty.
                    walk(lmv?.optJSONObject("metadata")) { k, o -> if (k == "text" && o.has("content")) rows.add(o.optString("content")); false }
                    channel = rows.firstOrNull().orEmpty()
                    walk(lmv?.optJSONObject("image")) { k, o ->
                        if (avatar.isEmpty() && k == "image") avatar = thumb(o)
                        avatar.isNotEmpty()
                    }
                    channelId = channelId(lmv)
                    uploaded = rows.drop(1).lastOrNull().orEmpty()
                    val image = obj.optJSONObject("contentImage")
                    cover = thumb(image?.optJSONObject("thumbnailViewModel")?.optJSONObject("image"))
                    // duração e ao vivo vêm dos selos da miniatura
                    walk(image) { k, o ->
                        if (k == "thumbnailBadgeViewModel") {
                            val t = o.optString("text")
                            // A later badge with a positive duration overwrites an earlier one;
                            // any badgeStyle containing LIVE marks the card live.
                            seconds(t).takeIf { it > 0 }?.let { duration = it }
                            if ("LIVE" in o.optString("badgeStyle")) live = true
                        }
                        false
                    }
                }
                "videoRenderer", "gridVideoRenderer", "compactVideoRenderer" -> {
                    id = obj.optString("videoId")
                    if (id.length != 11) return@walk true
                    title = text(obj.optJSONObject("title"))
                    channel = text(obj.optJSONObject("ownerText")
                        ?: obj.optJSONObject("shortBylineText")
                        ?: obj.optJSONObject("longBylineText"))
                    // True if the quoted string "LIVE" appears anywhere in the serialized
                    // renderer.
                    live = "\"LIVE\"" in obj.toString()
                    // Same byline fallback order as the channel name.
                    channelId = channelId(obj.optJSONObject("ownerText") ?: obj.optJSONObject("shortBylineText") ?: obj.optJSONObject("longBylineText"))
                    avatar = thumb(obj.optJSONObject("channelThumbnailSupportedRenderers")?.optJSONObject("channelThumbnailWithLinkRenderer")?.optJSONObject("thumbnail"))
                    cover = thumb(obj.optJSONObject("thumbnail"))
                    duration = seconds(text(obj.optJSONObject("lengthText")))
                    uploaded = text(obj.optJSONObject("publishedTimeText"))
                }
                else -> return@walk false
            }
            // Duplicates keep the first entry; the card's subtree is never descended in either
            // case.
            if (id.length != 11 || id in out) return@walk true
            out[id] = item(id, title, channel, channelId, avatar, cover, duration, uploaded, live)
            true
        }
        return out.values.toList()
    }

}
