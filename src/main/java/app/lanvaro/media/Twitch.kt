/*
 * Fetches live Twitch listings and keeps a rolling HLS media playlist for each watched channel.
 * top and search post GraphQL queries through gql and turn each stream node into flat JSON with
 * streamItem. playlist keeps one Live session per lowercased login in lives. Each call asks the
 * site Source for its media playlist and, when that shows ads, tries the backup Sources in order.
 * Each Source gets an access token through gql, fetches and parses the master playlist, caches the
 * variants, and reads the variant chosen by pick through Media.parse. Live merges new non-ad
 * segments into a sliding window and renders that window, so callers must keep calling playlist
 * for it to move forward.
 */
package app.lanvaro.media

import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Resolve transmissões ao vivo da Twitch: GraphQL (top, search) + access token +
 * master HLS. A listagem (top/search) devolve JSON pronto.
 *
 * [Live] usa a playlist do site por padrão e, quando detecta anúncio nela
 * (daterange de ad ou segmentos de ad), tenta fontes backup de outros tipos de
 * player sem anúncio. Se todas as fontes tiverem anúncio, devolve apenas os
 * segmentos limpos da primária.
 */
object Twitch {
    // Client-ID enviado ao GQL da Twitch.
    private const val CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

    private val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36"
    private val json = "application/json".toMediaType()

    // Device id aleatório da sessão, enviado em X-Device-Id.
    private val deviceId = (1..32).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")

    /**
     * One client serves both GraphQL posts and playlist fetches, so a connect that takes more than
     * 10s or a read that stalls for more than 15s surfaces as an IOException from either path.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Accepts 2 to 25 letters, digits or underscores and nothing else, so "ab" passes while "a"
     * and "a-b" fail; playlist checks this before the login is placed in any URL.
     */
    private val loginRe = Regex("^[a-zA-Z0-9_]{2,25}\$")
    fun validLogin(login: String) = loginRe.matches(login)

    // Campos de stream pedidos ao GQL; miniatura em 440x248.
    private const val STREAM_FIELDS = """id title viewersCount createdAt previewImageURL(width: 440, height: 248) broadcaster { login displayName profileImageURL(width: 70) } game { displayName }"""

    /**
     * Returns null when there is no broadcaster object or its login is blank, so callers drop that
     * node. A blank title falls back to the display name. The display-name fallback to login
     * applies only when the key is absent, not when it is empty. viewers is -1 when viewersCount
     * is missing.
     */
    private fun streamItem(node: JSONObject): JSONObject? {
        val b = node.optJSONObject("broadcaster") ?: return null
        val login = b.optString("login").ifBlank { return null }
        return JSONObject()
            .put("type", "twitch")
            .put("login", login)
            .put("url", "https://www.twitch.tv/$login")
            .put("title", node.optString("title").ifBlank { b.optString("displayName") })
            .put("artist", b.optString("displayName", login))
            .put("channel", b.optString("displayName", login))
            .put("viewers", node.optInt("viewersCount", -1))
            .put("game", node.optJSONObject("game")?.optString("displayName") ?: "")
            .put("cover", node.optString("previewImageURL"))
            .put("avatar", b.optString("profileImageURL"))
            .put("live", true)
    }

    /** Lives ao vivo agora (GQL). [language] vazio = todos os idiomas. */
    fun top(language: String = "pt"): JSONArray {
        // A blank language sends JSON null, so the query has no language filter; otherwise "pt"
        // becomes the one-element list ["PT"].
        val langs = if (language.isBlank()) JSONObject.NULL else JSONArray().put(language.uppercase())
        val data = gql(
            "query(\$langs: [Language!]) { streams(first: 30, options: {languages: \$langs}) { edges { node { $STREAM_FIELDS } } } }",
            JSONObject().put("langs", langs))
        val out = JSONArray()
        // Preserva a ordem devolvida pelo GQL.
        (data.optJSONObject("streams")?.optJSONArray("edges") ?: JSONArray()).let { edges ->
            for (i in 0 until edges.length()) {
                // getJSONObject throws JSONException when an edge has no node object, and that
                // ends the whole call rather than skipping the edge.
                val node = edges.getJSONObject(i).getJSONObject("node")
                streamItem(node)?.let(out::put)
            }
        }
        return out
    }

    /** Busca canais; os ao vivo primeiro (mais espectadores), depois os offline. */
    fun search(query: String): JSONArray {
        // Trims the query and caps it at 100 characters; if nothing is left, require throws
        // IllegalArgumentException with the given message before any request is made.
        val q = query.trim().take(100)
        require(q.isNotEmpty()) { "Digite um canal" }
        val data = gql(
            """query(${'$'}q: String!) { searchUsers(userQuery: ${'$'}q, first: 20) { edges { node { login displayName profileImageURL(width: 70) followers { totalCount } stream { $STREAM_FIELDS } } } } }""",
            JSONObject().put("q", q))
        val live = ArrayList<JSONObject>()
        val offline = ArrayList<JSONObject>()
        // A reply without searchUsers or edges yields an empty array rather than an error.
        val edges = data.optJSONObject("searchUsers")?.optJSONArray("edges") ?: JSONArray()
        for (i in 0 until edges.length()) {
            val node = edges.getJSONObject(i).optJSONObject("node") ?: continue
            val stream = node.optJSONObject("stream")
            // A non-null stream object marks the user as live right now; every other user goes
            // into the offline list.
            if (stream != null) {
                // Sobrescreve o broadcaster do stream com o usuário encontrado, para
                // streamItem() montar nome, logo e login.
                stream.put("broadcaster", JSONObject()
                    .put("login", node.optString("login"))
                    .put("displayName", node.optString("displayName"))
                    .put("profileImageURL", node.optString("profileImageURL")))
                streamItem(stream)?.let(live::add)
            } else {
                // Offline entries carry no url, viewers or avatar keys, and artist holds the
                // literal label "Offline".
                offline.add(JSONObject()
                    .put("type", "twitch")
                    .put("login", node.optString("login"))
                    .put("title", node.optString("displayName"))
                    .put("artist", "Offline")
                    .put("cover", node.optString("profileImageURL"))
                    .put("live", false))
            }
        }
        // The sort is stable, so users with equal counts keep their search order; for example 50,
        // 900 and 50 viewers become 900, 50, 50, and the offline users follow in their search
        // order.
        live.sortByDescending { it.optInt("viewers") }
        return JSONArray(live + offline)
    }

    /**
     * A non-2xx status throws IllegalStateException with the code. A 2xx reply without a data
     * object throws with the first error message, or with "sem dados" when there are no errors.
     * use closes the response on every path.
     */
    @Throws(IOException::class, JSONException::class)
    private fun gql(query: String, variables: JSONObject): JSONObject {
        val body = JSONObject().put("query", query).put("variables", variables).toString()
            .toRequestBody(json)
        val req = Request.Builder().url("https://gql.twitch.tv/gql").post(body)
            .header("Client-ID", CLIENT_ID)
            .header("X-Device-Id", deviceId)
            .header("User-Agent", UA)
            .build()
        http.newCall(req).execute().use { resp ->
            val root = JSONObject(if (resp.isSuccessful) resp.body!!.string()
                else throw IllegalStateException("Twitch respondeu ${resp.code}"))
            return root.optJSONObject("data")
                ?: throw IllegalStateException("Twitch: " + (root.optJSONArray("errors")
                    ?.optJSONObject(0)?.optString("message") ?: "sem dados"))
        }
    }

    /**
     * Sessions are keyed by the lowercased login, so "Foo" and "foo" share one Live. Building a
     * Live does no network work, so when a racing getOrPut builds a second one, that extra
     * instance is simply discarded.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun playlist(login: String, quality: String): String {
        require(validLogin(login)) { "Canal inválido" }
        // A sessão persiste entre pedidos: a janela do live-edge e o estado dos
        // backups sobrevivem, evitando refazer o access-token por segmento.
        val live = lives.getOrPut(login.lowercase()) { Live(login.lowercase()) }
        return live.playlist(quality)
    }

    /** Estado de anúncios da sessão ao vivo deste canal (none/blocking/backup). */
    fun adState(login: String): String = lives[login.lowercase()]?.adState ?: "none"

    /** Descarta a sessão ao vivo do canal. */
    fun forget(login: String) {
        lives.remove(login.lowercase())
    }

    /**
     * Entries are removed only by forget, so a session and its window outlive pauses between
     * playlist calls.
     */
    private val lives = ConcurrentHashMap<String, Live>()

    /** Uma variante da playlist mestre (name = NAME do #EXT-X-MEDIA do seu grupo VIDEO). */
    data class Variant(val name: String, val url: String, val bandwidth: Long, val height: Int) {
        // A variant counts as audio-only by its name or by height 0. parseMaster stores height 0
        // whenever RESOLUTION is missing.
        val audioOnly get() = name == "audio_only" || height == 0
    }

    /** Um segmento da media playlist; [title] sem "live" = anúncio. */
    private class Segment(val uri: String, val duration: Double, val title: String, val pdt: Long?, val map: String?) {
        /**
         * Set by Live.append when a segment arrives from a different source than the one before
         * it.
         */
        var discontinuity = false
        /**
         * Any EXTINF title that lacks "live", including an empty title, marks an ad;
         * "#EXTINF:2.000,live" is content while "#EXTINF:2.000," is an ad.
         */
        val isAd get() = !title.contains("live")
    }

    /**
     * target is the source's own TARGETDURATION, which defaults to 6 when the tag is absent or not
     * numeric.
     */
    private class Media(val segments: List<Segment>, val target: Int, val adMarkers: Boolean) {
        /** Anúncio à frente: marcador de daterange de ad OU segmento de anúncio. */
        val hasAds get() = adMarkers || segments.any { it.isAd }

        companion object {
            /**
             * Tags set pending values that the next non-comment line consumes. That line becomes a
             * Segment only if an EXTINF with a numeric duration came before it. Duration, date and
             * title reset after each segment, while map carries over to every later segment.
             */
            fun parse(text: String, base: String): Media {
                val url = base.toHttpUrl()
                val segments = ArrayList<Segment>()
                var target = 6
                var adMarkers = false
                var title = ""
                var pdt: Long? = null
                var dur: Double? = null
                var map: String? = null
                // Relative URIs resolve against the playlist's own URL, so "seg1.ts" lands in the
                // playlist's directory; if resolution fails, the raw text is kept.
                fun abs(s: String) = url.resolve(s)?.toString() ?: s
                for (line in text.lines()) {
                    val l = line.trim()
                    when {
                        l.isEmpty() -> {}
                        // substring(22) drops the tag; a value that is not a number keeps the
                        // previous target.
                        l.startsWith("#EXT-X-TARGETDURATION:") -> target = l.substring(22).toIntOrNull() ?: target
                        // An unparsable date leaves pdt null, so Live.append dedupes that segment
                        // by URI instead of by time.
                        l.startsWith("#EXT-X-PROGRAM-DATE-TIME:") -> pdt = runCatching { Instant.parse(l.substring(25)).toEpochMilli() }.getOrNull()
                        l.startsWith("#EXT-X-MAP:") -> map = Regex("URI=\"([^\"]+)\"").find(l)?.groupValues?.get(1)?.let(::abs)
                        // Any one of these markers in a DATERANGE flags the whole playlist as
                        // having ads, even when no segment title is an ad.
                        l.startsWith("#EXT-X-DATERANGE:") ->
                            if (l.contains("stitched-ad") || l.contains("twitch-ad-quartile") || l.contains("X-TV-TWITCH-AD")) adMarkers = true
                        // "#EXTINF:2.002,live" gives duration 2.002 and title "live";
                        // "#EXTINF:2.0" with no comma gives title "".
                        l.startsWith("#EXTINF:") -> {
                            val parts = l.substring(8)
                            val comma = parts.indexOf(',')
                            dur = (if (comma < 0) parts else parts.substring(0, comma)).toDoubleOrNull()
                            title = if (comma < 0) "" else parts.substring(comma + 1)
                        }
                        // A URI line without a pending duration is ignored, which also skips URIs
                        // that come after a malformed EXTINF.
                        !l.startsWith("#") -> dur?.let {
                            segments.add(Segment(abs(l), it, title, pdt, map))
                            dur = null; pdt = null; title = ""
                        }
                    }
                }
                return Media(segments, target, adMarkers)
            }
        }
    }

    /** Sessão ao vivo de 1 canal — ver o tópico da classe. */
    private class Live(private val login: String) {
        /**
         * The primary is always read; the backups are read only while the primary shows ads, in
         * the listed order.
         */
        private val primary = Source(login, "site")
        private val backups = listOf(
            Source(login, "embed"),
            Source(login, "popout"),
            Source(login, "autoplay", "android"))

        /**
         * Segments served by render, oldest first, capped at 24 by append.
         */
        private val window = ArrayList<Segment>()
        /**
         * URIs already accepted. Segments without a program date are deduplicated through this
         * set.
         */
        private val seen = HashSet<String>()
        private var lastPdt: Long? = null
        private var lastSource: String? = null
        private var target = 6
        /**
         * mediaSeq counts segments dropped from the head of the window and discSeq counts dropped
         * discontinuities, so the rendered numbering only ever grows.
         */
        private var mediaSeq = 0L
        private var discSeq = 0L
        private var quality = ""

        /** none/blocking/backup — estado de anúncios da última playlist. */
        @Volatile var adState = "none"

        @Synchronized
        @Throws(IOException::class, InterruptedException::class, JSONException::class)
        fun playlist(quality: String): String {
            // With 24 segments in the window, 2 of them discontinuities, and mediaSeq at 10, a
            // quality change sets mediaSeq to 34 and raises discSeq by 2 before clearing the
            // window.
            if (quality != this.quality) {
                // Mudou a qualidade: a janela troca de renditions — recomeça limpo, com a numeração
                // seguindo depois dos segmentos já entregues.
                this.quality = quality
                mediaSeq += window.size; discSeq += window.count { it.discontinuity }
                window.clear(); seen.clear(); lastPdt = null; lastSource = null
            }
            // A failure of the primary is not caught here and reaches the caller, while a failing
            // backup is only skipped.
            val primaryMedia = primary.media(quality)
            target = primaryMedia.target
            var cleanMedia: Media? = null
            var backupType = ""
            if (primaryMedia.hasAds) {
                for (source in backups) {
                    // Fontes que falharam há menos de 30s ficam de fora.
                    if (System.currentTimeMillis() - source.failedAt < 30_000) continue
                    val m = runCatching { source.media(quality) }.getOrNull() ?: continue
                    // The first backup with no ads and at least one segment wins, and later
                    // backups are not fetched.
                    if (!m.hasAds && m.segments.isNotEmpty()) {
                        cleanMedia = m; backupType = source.playerType; break
                    }
                }
            }
            if (cleanMedia != null) {
                adState = "backup"
                append(cleanMedia.segments, backupType)
            } else {
                // Sem backup limpo: usa a primária sem os segmentos de ad.
                adState = if (primaryMedia.hasAds) "blocking" else "none"
                // When the primary has ads and no backup is clean, only its non-ad segments reach
                // the window and the state becomes "blocking".
                append(primaryMedia.segments.filter { !it.isAd }, "site")
            }
            // Janela vazia: espera até 8s por segmentos limpos em vez de devolver vazio.
            for (i in 0 until 4) {
                if (window.isNotEmpty()) break
                Thread.sleep(2000)
                append(primary.media(quality).segments.filter { !it.isAd }, "site")
            }
            return render()
        }

        private fun append(incoming: List<Segment>, source: String) {
            var changed = false
            // Sem estado ainda: começa limpo, sem entregar um histórico de uma vez.
            val fresh = if (window.isEmpty() && incoming.size > 6) incoming.takeLast(6) else incoming
            for (s in fresh) {
                if (s.isAd) continue
                val pdt = s.pdt
                if (pdt != null) {
                    // Dated segments are deduplicated by time because a different source gives
                    // different URIs; after a last date of 10,000 ms, 10,200 is skipped and 10,300
                    // is accepted.
                    if (lastPdt != null && pdt <= lastPdt!! + 250) continue
                } else if (seen.contains(s.uri)) continue
                // Troca de fonte (site ↔ backup) = outra codificação por trás da mesma
                // variante: marca descontinuidade para o player.
                if (lastSource != null && lastSource != source) s.discontinuity = true
                lastSource = source
                pdt?.let { lastPdt = it }
                seen.add(s.uri)
                window.add(s)
                changed = true
            }
            // Trimming runs only after a new segment was added.
            if (!changed) return
            // Each segment dropped from the head advances mediaSeq, and advances discSeq as well
            // if it carried a discontinuity.
            while (window.size > 24) {
                val old = window.removeAt(0)
                mediaSeq++
                if (old.discontinuity) discSeq++
            }
            // Past 400 entries the set is rebuilt from the URIs still in the window, so dedup only
            // covers segments that are still listed.
            if (seen.size > 400) {
                seen.clear()
                for (s in window) seen.add(s.uri)
            }
        }

        private fun render(): String {
            val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:6\n")
            // The declared target is at least the ceiling of the longest segment, so a source
            // target of 2 with a 2.002s segment gives 3.
            val td = maxOf(target, window.maxOfOrNull { Math.ceil(it.duration).toInt() } ?: 0)
            sb.append("#EXT-X-TARGETDURATION:").append(td).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(mediaSeq).append('\n')
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(discSeq).append('\n')
            var lastMap: String? = null
            for ((i, s) in window.withIndex()) {
                if (s.discontinuity) sb.append("#EXT-X-DISCONTINUITY\n")
                // The map is written again whenever it changes and always for the first segment,
                // so the head still has its init section after older segments are trimmed.
                if (s.map != null && (s.map != lastMap || i == 0)) {
                    sb.append("#EXT-X-MAP:URI=\"").append(s.map).append("\"\n")
                    lastMap = s.map
                }
                s.pdt?.let { sb.append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochMilli(it)).append('\n') }
                // Every segment is written with the title "live", and with 3 decimals in US locale
                // so the decimal separator is a dot on any device.
                sb.append("#EXTINF:").append(String.format(Locale.US, "%.3f", s.duration)).append(",live\n")
                    .append(s.uri).append('\n')
            }
            return sb.toString()
        }
    }

    /** Uma fonte (tipo de player) da qual se lêem os segmentos de mídia. */
    private class Source(private val login: String, val playerType: String, private val platform: String = "web") {
        /**
         * Cached variants, reused until 480,000 ms (8 minutes) pass or master is forced.
         */
        private var variants: List<Variant> = emptyList()
        private var fetchedAt = 0L
        var failedAt = 0L

        /** Renova master+access-token; reaproveita o resultado por até 8min. */
        @Throws(IOException::class, JSONException::class)
        fun master(force: Boolean = false) {
            if (!force && variants.isNotEmpty() && System.currentTimeMillis() - fetchedAt < 480_000) return
            val token = gql(
                TOKEN_QUERY,
                JSONObject().put("login", login).put("isLive", true).put("vodID", "")
                    .put("isVod", false).put("playerType", playerType).put("platform", platform))
                .optJSONObject("streamPlaybackAccessToken") ?: throw IOException("Canal offline")
            val master = "https://usher.ttvnw.net/api/channel/hls/$login.m3u8".toHttpUrl()
                .newBuilder()
                .addQueryParameter("sig", token.getString("signature"))
                .addQueryParameter("token", token.getString("value"))
                .addQueryParameter("allow_source", "true")
                .addQueryParameter("allow_audio_only", "true")
                .addQueryParameter("fast_bread", "true")
                .addQueryParameter("p", Random.nextInt(9999999).toString())
                .addQueryParameter("player_backend", "mediaplayer")
                .addQueryParameter("playlist_include_framerate", "true")
                .addQueryParameter("supported_codecs", "avc1")
                .addQueryParameter("platform", "web")
                .build().toString()
            // An empty variant list throws, so variants never holds an empty list once master has
            // succeeded.
            val v = parseMaster(fetch(master))
            if (v.isEmpty()) throw IOException("Transmissão offline")
            variants = v
            fetchedAt = System.currentTimeMillis()
        }

        @Throws(IOException::class, JSONException::class)
        fun media(quality: String): Media {
            // Any exception on the first try, JSONException included, triggers one forced refresh
            // of token and master. If that also fails, failedAt is stamped for Live's 30s skip and
            // the second error is thrown.
            return try {
                master()
                read(quality)
            } catch (e: Exception) {
                // Token/playlist podem ter expirado: renova uma vez e tenta de novo.
                try { master(force = true); read(quality) } catch (e2: Exception) {
                    failedAt = System.currentTimeMillis(); throw e2
                }
            }
        }

        @Throws(IOException::class)
        private fun read(quality: String): Media {
            val v = pick(variants, quality)
            return Media.parse(fetch(v.url), v.url)
        }
    }

    /**
     * Source always sends isLive true and isVod false, so only the stream token field is
     * requested.
     */
    private val TOKEN_QUERY =
        "query PlaybackAccessToken_Template(\$login: String!, \$isLive: Boolean!, \$vodID: ID!, " +
            "\$isVod: Boolean!, \$playerType: String!, \$platform: String!) { " +
            "streamPlaybackAccessToken(channelName: \$login, params: {platform: \$platform, " +
            "playerBackend: \"mediaplayer\", playerType: \$playerType}) @include(if: \$isLive) { value signature } " +
            "videoPlaybackAccessToken(id: \$vodID, params: {platform: \$platform, " +
            "playerBackend: \"mediaplayer\", playerType: \$playerType}) @include(if: \$isVod) { value signature } }"

    @Throws(IOException::class)
    private fun fetch(url: String): String {
        val req = Request.Builder().url(url).header("User-Agent", UA).build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404) throw IOException("Transmissão offline")
            if (!resp.isSuccessful) throw IOException("Twitch respondeu ${resp.code}")
            return resp.body!!.string()
        }
    }

    /**
     * Interpreta a playlist mestre: mapeia GROUP-ID → NAME via #EXT-X-MEDIA e
     * cruza com #EXT-X-STREAM-INF (VIDEO + BANDWIDTH + RESOLUTION).
     */
    internal fun parseMaster(text: String): List<Variant> {
        // Each STREAM-INF is held until the next URI line, which becomes a Variant and clears it;
        // a URI with no pending STREAM-INF is ignored. The name is looked up when the URI is
        // reached, so a MEDIA line that comes later does not count. GROUP-ID "chunked" with NAME
        // "1080p60", then BANDWIDTH=6000000,RESOLUTION=1920x1080,VIDEO="chunked", then a URI gives
        // Variant("1080p60", uri, 6000000, 1080).
        val names = HashMap<String, String>()
        val out = ArrayList<Variant>()
        var inf: String? = null
        val lines = text.lines().iterator()
        while (lines.hasNext()) {
            val line = lines.next().trim()
            when {
                line.startsWith("#EXT-X-MEDIA:") -> {
                    val gid = Regex("GROUP-ID=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    val nm = Regex("NAME=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    if (gid != null && nm != null) names[gid] = nm
                }
                line.startsWith("#EXT-X-STREAM-INF:") -> inf = line
                line.isNotEmpty() && !line.startsWith("#") -> {
                    val meta = inf
                    if (meta != null) {
                        val gid = Regex("VIDEO=\"([^\"]+)\"").find(meta)?.groupValues?.get(1)
                        out.add(Variant(
                            name = gid?.let { names[it] } ?: gid ?: "?",
                            url = line,
                            bandwidth = Regex("BANDWIDTH=(\\d+)").find(meta)?.groupValues?.get(1)?.toLong() ?: 0L,
                            height = Regex("RESOLUTION=\\d+x(\\d+)").find(meta)?.groupValues?.get(1)?.toInt() ?: 0))
                        inf = null
                    }
                }
            }
        }
        return out
    }

    /** "best" = maior variante; "<h>p…" = a maior até essa altura; "audio_only" só se houver. */
    internal fun pick(variants: List<Variant>, quality: String): Variant {
        // Video variants are ranked by bandwidth, highest first. "audio_only" falls back to the
        // lowest-bandwidth video when there is no audio variant.
        val ranked = variants.filter { !it.audioOnly }.sortedByDescending { it.bandwidth }
        if (quality == "audio_only") return variants.firstOrNull { it.audioOnly } ?: ranked.last()
        if (ranked.isEmpty()) return variants.first()
        if (quality == "best") return ranked.first()
        // A quality with no leading digits means 360. With heights 1080, 720 and 480, "720p60"
        // picks the 720 variant, while "144p" finds none at or below 144 and falls back to the
        // lowest bandwidth.
        val h = Regex("^(\\d+)").find(quality)?.groupValues?.get(1)?.toInt() ?: 360
        return ranked.firstOrNull { it.height in 1..h } ?: ranked.last()
    }
}
