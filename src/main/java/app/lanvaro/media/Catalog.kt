package app.lanvaro.media

import android.text.Html
import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.comments.CommentsInfo
import org.schabi.newpipe.extractor.comments.CommentsInfoItem
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.feed.FeedInfo
import org.schabi.newpipe.extractor.kiosk.KioskInfo
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.services.youtube.YoutubeJavaScriptPlayerManager
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.Description
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Every public call here blocks on network I/O, and Android rejects network work on the main
 * thread, so callers must run these from a background thread.
 */
object Catalog {
    private const val TAG = "LanvaroCatalog"

    // Attempts and linear backoff step for transient network and extractor failures.
    private const val NET_RETRIES = 3
    private const val NET_BACKOFF_MS = 700L

    // Shared client for the extractor's downloader and the direct fetches below.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Runs once, on first use of Catalog, so NewPipe is set up before any extractor call made
     * through this object.
     */
    init {
        val downloader = object : Downloader() {
            override fun execute(request: Request): Response {
                val b = okhttp3.Request.Builder().url(request.url())
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36")
                // addHeader appends rather than replaces, so a header the extractor sends with
                // several values keeps all of them.
                request.headers().forEach { (k, vs) -> vs.forEach { b.addHeader(k, it) } }
                // A null payload produces no body, which OkHttp requires for GET requests.
                b.method(request.httpMethod(), request.dataToSend()?.toRequestBody())
                val req = b.build()
                var attempt = 0
                while (true) {
                    try {
                        // The body is read inside use so the connection is released; HTTP error
                        // statuses come back as a Response, so only IOException reaches the retry
                        // below.
                        http.newCall(req).execute().use {
                            return Response(it.code, it.message, it.headers.toMultimap(), it.body?.string(), it.request.url.toString())
                        }
                    } catch (e: IOException) {
                        // The extractor only sees what Downloader returns (or throws), so retrying
                        // here means a transient network error need not surface.
                        if (++attempt >= NET_RETRIES) throw e
                        // Sleeps 700 ms after the first failure and 1400 ms after the second; the
                        // third failure is rethrown, so there are at most 3 attempts and 2.1 s of
                        // waiting.
                        Thread.sleep(NET_BACKOFF_MS * attempt)
                    }
                }
            }
        }
        // A blank language or country in the device locale falls back to the fixed defaults, so
        // NewPipe never gets empty codes.
        val loc = Locale.getDefault()
        NewPipe.init(
            downloader,
            Localization(loc.language.ifBlank { "pt" }, loc.country.ifBlank { "BR" }),
            ContentCountry(loc.country.ifBlank { "BR" })
        )
    }

    /** True for errors where the content is genuinely unavailable — retrying can't help. */
    fun isPermanent(e: Throwable) = e is ContentNotAvailableException

    /**
     * Runs one extractor call and retries transient failures with backoff.
     * Permanent content errors and bad arguments fail immediately.
     */
    private fun <T> extract(block: () -> T): T {
        // Only Exception is caught, so Errors pass straight through; the waits are 700 ms and then
        // 1400 ms, as in the downloader.
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                // A parsing failure may come from a stale cached player; clear it before the next attempt.
                if (isPermanent(e) || e is IllegalArgumentException || ++attempt >= NET_RETRIES) throw e
                // Wrapped in runCatching so a failure while clearing the cache cannot replace the
                // original error.
                if (e is ParsingException) runCatching { YoutubeJavaScriptPlayerManager.clearAllCaches() }
                Thread.sleep(NET_BACKOFF_MS * attempt)
            }
        }
    }

    private val service get() = ServiceList.YouTube

    // Cursors live here, not in the response, so the UI only carries an opaque token.
    private sealed interface Cursor
    private data class SearchCursor(
        val handler: SearchQueryHandler,
        val page: Page,
        val filter: (InfoItem) -> Boolean
    ) : Cursor
    private data class KioskCursor(val url: String, val page: Page) : Cursor
    private data class TabCursor(val handler: ListLinkHandler, val page: Page) : Cursor
    private data class PlaylistCursor(val url: String, val page: Page) : Cursor
    private data class CommentsCursor(val url: String, val page: Page) : Cursor

    // Access-ordered, so the least recently used token is dropped once there are more than 200.
    private val cursors = object : LinkedHashMap<String, Cursor>(64, 0.75f, true) {
        // Checked after each insertion, so the map never holds more than 200 tokens; with access
        // order, a token read by more() counts as recently used.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cursor>) = size > 200
    }

    /** Wraps items with a cursor token the client can ask for more with. */
    private fun page(items: List<JSONObject>, next: Cursor?) = JSONObject()
        .put("items", JSONArray(items))
        .put("next", next?.let { cursor ->
            UUID.randomUUID().toString().also { synchronized(cursors) { cursors[it] = cursor } }
        } ?: JSONObject.NULL)

    /** Fetches the next page for a list opened earlier, by the token [page] handed out. */
    fun more(token: String): JSONObject {
        // Synchronized even for a read, because a get on an access-ordered map reorders its
        // entries.
        val cursor = synchronized(cursors) { cursors[token] }
            ?: throw IllegalStateException("Lista expirada; atualize a página")

        // The token is not removed, so asking for the same token again fetches the same page
        // again; every answer carries a newly minted token for the page after it.
        return when (cursor) {
            is SearchCursor -> {
                var info = SearchInfo.getMoreItems(service, cursor.handler, cursor.page)
                var items = info.items
                    .filter(cursor.filter)
                    .mapNotNull { item(it) }
                // The same top-up the first page gets: the filter can empty whole pages.
                var tries = 0
                // At most 3 extra requests, stopping once 8 items have been collected or the
                // results run out.
                while (items.size < 8 && info.nextPage != null && tries++ < 3) {
                    info = SearchInfo.getMoreItems(service, cursor.handler, info.nextPage)
                    items += info.items.filter(cursor.filter).mapNotNull { item(it) }
                }
                // The new cursor points past the last page fetched, so pages used for the top-up
                // are not returned again.
                page(items, info.nextPage?.let { SearchCursor(cursor.handler, it, cursor.filter) })
            }
            is KioskCursor -> {
                val info = KioskInfo.getMoreItems(service, cursor.url, cursor.page)
                page(info.items.mapNotNull { item(it) }, info.nextPage?.let { KioskCursor(cursor.url, it) })
            }
            is TabCursor -> {
                val info = ChannelTabInfo.getMoreItems(service, cursor.handler, cursor.page)
                page(info.items.mapNotNull { item(it) }, info.nextPage?.let { TabCursor(cursor.handler, it) })
            }
            is PlaylistCursor -> {
                val info = PlaylistInfo.getMoreItems(service, cursor.url, cursor.page)
                page(info.items.mapNotNull { item(it) }, info.nextPage?.let { PlaylistCursor(cursor.url, it) })
            }
            is CommentsCursor -> {
                val info = CommentsInfo.getMoreItems(service, cursor.url, cursor.page)
                page(info.items.map { comment(it) }, info.nextPage?.let { CommentsCursor(cursor.url, it) })
            }
        }
    }

    fun search(query: String, kind: String): JSONObject {
        require(query.isNotBlank()) { "Digite uma busca" }
        // "shorts" has no server-side filter of its own and falls through to "all"; the local keep
        // filter below then selects the shorts.
        val filters = when (kind) {
            "music" -> listOf("music_songs")
            "videos", "music_videos", "music_artists", "music_albums", "music_playlists", "channels", "playlists" -> listOf(kind)
            else -> listOf("all")
        }
        // Shorts and videos are told apart locally; other kinds keep every item.
        val keep: (InfoItem) -> Boolean = when (kind) {
            "shorts" -> { it -> it is StreamInfoItem && isShort(it) }
            "videos" -> { it -> it is StreamInfoItem && !it.isShortFormContent }
            else -> { _ -> true }
        }
        // The query is capped at 200 characters; the empty string means no sort filter.
        val handler = service.searchQHFactory.fromQuery(query.take(200), filters, "")
        val info = SearchInfo.getInfo(service, handler)
        // item() returns null for kinds other than videos, channels and playlists, so those are
        // dropped here.
        val items = info.relatedItems.filter(keep).mapNotNull { item(it) }.toMutableList()
        var next = info.nextPage
        // Top up a sparse first page with a few more requests; shorts get a larger budget.
        val topup = if (kind == "shorts") 5 else 3
        var tries = 0
        // The check runs before the increment, so at most topup extra requests are made: up to 5
        // requests to reach 12 shorts, or up to 3 to reach 8 items.
        while (items.size < (if (kind == "shorts") 12 else 8) && next != null && tries++ < topup) {
            val more = SearchInfo.getMoreItems(service, handler, next)
            items += more.items.filter(keep).mapNotNull { item(it) }
            next = more.nextPage
        }
        // keep travels inside the cursor so that later pages are filtered the same way as the
        // first.
        return page(items, next?.let { SearchCursor(handler, it, keep) })
            .put("suggestion", info.searchSuggestion ?: "")
            .put("corrected", info.isCorrectedSearch)
    }

    fun playlist(url: String): JSONObject {
        val info = PlaylistInfo.getInfo(service, url)
        return page(info.relatedItems.mapNotNull { item(it) }, info.nextPage?.let { PlaylistCursor(url, it) })
            .put("title", info.name)
            .put("channel", info.uploaderName ?: "")
            .put("channelUrl", info.uploaderUrl ?: "")
            .put("cover", hd(best(info.thumbnails, 4000)))
            .put("count", info.streamCount)
    }

    /**
     * Returns only the items; the next token, the suggestion and the correction flag are dropped.
     */
    fun search(query: String, music: Boolean, shorts: Boolean = false): JSONArray =
        search(query, if (shorts) "shorts" else if (music) "music" else "videos").getJSONArray("items")

    fun suggestions(query: String): JSONArray {
        if (query.isBlank()) return JSONArray()
        // Bound both the query and the reply.
        val list = service.suggestionExtractor.suggestionList(query.take(100))
        // At most 8 suggestions are returned.
        return JSONArray(list.take(8))
    }

    /** Ids of the kiosks the service offers. */
    fun kiosks(): JSONArray {
        val list = service.kioskList
        return JSONArray(list.availableKiosks.toList())
    }

    fun kiosk(id: String): JSONObject {
        val result = runCatching {
            val list = service.kioskList
            // An unknown id throws here; because this runs inside runCatching, it goes to the
            // fallback check below like any other failure.
            val handler = list.getListLinkHandlerFactoryByType(id).fromId(id)
            val info = KioskInfo.getInfo(service, handler.url)
            page(info.relatedItems.mapNotNull { item(it) }, info.nextPage?.let { KioskCursor(handler.url, it) })
        }
        val page = result.getOrNull()
        // An empty first page is treated as a failure, so it can be replaced by the fallback
        // search.
        if (page != null && page.getJSONArray("items").length() > 0) return page
        // A kiosk that fails or comes back empty falls back to a search for its label, when it has one.
        val fallback = KIOSK_FALLBACK[id.lowercase()]
            ?: throw result.exceptionOrNull() ?: IllegalStateException("Nada em $id")
        // Reached only for ids listed in KIOSK_FALLBACK, matched in lower case. Any other id
        // rethrows the kiosk error, or throws IllegalStateException when the kiosk simply came
        // back empty.
        Log.i(TAG, "kiosk $id unavailable (${result.exceptionOrNull()?.message}); using search")
        // The fallback answer is shaped like a search result, with a search cursor and the
        // suggestion fields.
        return search(fallback.first, fallback.second)
    }

    // Search query and kind standing in for each kiosk that fails or comes back empty.
    private val KIOSK_FALLBACK = mapOf(
        "trending_music" to ("músicas em alta" to "music"),
        "music" to ("músicas em alta" to "music"),
        "trending_gaming" to ("games em alta" to "videos"),
        "trending_podcasts_episodes" to ("podcast episódio completo" to "videos")
    )

    // Bounded pool for the fan-out: per-channel fetches run in parallel, but concurrency is capped
    // so a full 300-channel feed doesn't open 300 sockets at once.
    private val pool = Executors.newFixedThreadPool(6)

    /**
     * Aggregates the latest items from each followed channel into one feed.
     * A failed channel is skipped and counted, never fails the load.
     */
    fun feed(channels: List<String>, perChannel: Int = 15): JSONObject {
        // Duplicates are removed before the 300 cap, so a repeated id does not take up a slot;
        // channels beyond the first 300 are ignored and are not counted in failed.
        val futures = channels.distinct().take(300).map { id ->
            pool.submit(Callable {
                // The error is captured inside the task, so get() returns a Result instead of
                // throwing ExecutionException.
                runCatching {
                    FeedInfo.getInfo(service, id).relatedItems.take(perChannel).mapNotNull { item(it) }
                }
            })
        }
        val items = mutableListOf<JSONObject>()
        var failed = 0
        for (f in futures) {
            // A channel that exceeds the time budget counts as failed, like a failed fetch.
            val result = runCatching { f.get(30, TimeUnit.SECONDS) }.getOrNull()
            val list = result?.getOrNull()
            if (list != null) {
                items += list
            } else {
                failed++
            }
        }
        // Newest first across channels (missing dates sink).
        return page(items.sortedByDescending { it.optLong("uploadedAt") }, null).put("failed", failed)
    }

    /** Header info plus the first page of videos, so the channel page shows content in one trip. */
    fun channel(url: String): JSONObject {
        val info = ChannelInfo.getInfo(service, url)
        // `tabs`: which sections exist, so the app only shows tabs it can open.
        val kept = info.tabs.mapNotNull { it.contentFilters.firstOrNull() }
            .filter { it in setOf("videos", "shorts", "livestreams", "playlists") }
        val root = JSONObject()
            .put("url", info.url)
            .put("id", info.id)
            .put("title", info.name)
            .put("avatar", best(info.avatars, 176))
            .put("banner", best(info.banners, 1080))
            .put("subscribers", info.subscriberCount)
            .put("description", info.description ?: "")
            .put("verified", info.isVerified)
            .put("tabs", JSONArray(kept))
        // Guarded: a failed first page must not fail the whole header.
        val tab = info.tabs.firstOrNull { it.contentFilters.firstOrNull() == "videos" } ?: info.tabs.firstOrNull()
        // Uses the "videos" tab when there is one, otherwise the first tab listed.
        if (tab != null) root.put("videos", runCatching { tabPage(tab) }.getOrElse { page(emptyList(), null) })
        return root
    }

    /** First page of the named channel tab; empty when the channel has no such tab. */
    fun channelTab(url: String, tab: String): JSONObject {
        val tabs = ChannelInfo.getInfo(service, url).tabs
        // Tabs are matched on their first content filter, the same key that appears in the tabs
        // list above.
        val match = tabs.firstOrNull { it.contentFilters.firstOrNull() == tab } ?: return page(emptyList(), null)
        return tabPage(match)
    }

    private fun tabPage(tab: ListLinkHandler): JSONObject {
        val info = ChannelTabInfo.getInfo(service, tab)
        return page(
            info.relatedItems.mapNotNull { item(it) },
            info.nextPage?.let { TabCursor(tab, it) }
        )
    }

    fun video(url: String): JSONObject {
        // Throws IllegalArgumentException before any request is made when the URL is not an HTTPS
        // YouTube link.
        checkUrl(url)
        // Content NewPipe reports as unavailable may still be described by the player fallback.
        val i = try {
            // extract rethrows ContentNotAvailableException without retrying, so the fallback is
            // tried right away.
            extract { StreamInfo.getInfo(service, url) }
        } catch (e: ContentNotAvailableException) {
            // When the fallback returns null, the original extractor error is rethrown.
            return PlayerFallback.details(videoId(url)) ?: throw e
        }
        return JSONObject()
            .put("url", i.url)
            .put("id", i.id)
            .put("title", i.name)
            .put("channel", i.uploaderName ?: "")
            .put("artist", artistName(i.uploaderName)) // "X - Topic" Music channel -> "X"
            .put("channelUrl", i.uploaderUrl ?: "")
            .put("channelAvatar", best(i.uploaderAvatars, 88))
            .put("subscribers", i.uploaderSubscriberCount)
            .put("verified", i.isUploaderVerified)
            .put("views", i.viewCount)
            .put("likes", i.likeCount)
            .put("uploaded", i.textualUploadDate ?: "")
            // Epoch ms beside the relative text; 0 for items that carry no date.
            .put("uploadedAt", i.uploadDate?.instant?.toEpochMilli() ?: 0L)
            .put("description", plainText(i.description))
            // `false`: a descrição vai como texto puro.
            .put("descriptionHtml", false)
            .put("cover", best(i.thumbnails, 720))
            .put("coverHd", hd(best(i.thumbnails, 4000)))
            .put("duration", i.duration)
            .put("live", i.streamType == StreamType.LIVE_STREAM || i.streamType == StreamType.AUDIO_LIVE_STREAM)
            .put("related", JSONArray(i.relatedItems.mapNotNull { item(it) }))
    }

    fun related(url: String): JSONArray {
        checkUrl(url)
        // Long-form related videos only, at most 20.
        return JSONArray(
            extract { StreamInfo.getInfo(service, url) }.relatedItems
                .filterIsInstance<StreamInfoItem>()
                .filter { it.duration > 0 && !it.isShortFormContent }
                .take(20)
                .mapNotNull { item(it) }
        )
    }

    fun comments(url: String): JSONObject {
        checkUrl(url)
        val info = CommentsInfo.getInfo(service, url)
        if (info.isCommentsDisabled) return page(emptyList(), null).put("disabled", true)
        return page(
            info.relatedItems.map { comment(it) },
            info.nextPage?.let { CommentsCursor(url, it) }
        ).put("count", info.commentsCount)
    }

    /**
     * Resolves a YouTube page URL to a playable stream.
     *
     * The fast path asks PlayerFallback first and skips NewPipeExtractor when it answers with a
     * non-live HTTPS stream.
     */
    fun resolve(
        url: String,
        video: Boolean,
        maxHeight: Int = 1080,
        fast: Boolean = false,
        audioQuality: String = AudioQuality.NORMAL
    ): JSONObject {
        checkUrl(url)

        val t0 = System.currentTimeMillis()
        // Any exception, any null answer, a live answer or a non-HTTPS stream from the fallback
        // falls through to the extractor path below.
        if (fast) {
            runCatching { PlayerFallback.resolve(videoId(url), video, maxHeight, audioQuality) }
                .getOrNull()
                ?.takeIf { !it.optBoolean("live") && it.optString("stream").startsWith("https://") }
                ?.let {
                    Log.i(TAG, "resolve ${videoId(url)} fast via ${it.optString("client")} (${System.currentTimeMillis() - t0} ms)")
                    // "url" is overwritten with the page URL the caller passed in.
                    return it.put("url", url)
                }
        }

        val info = try {
            extract { StreamInfo.getInfo(service, url) }
        } catch (e: ContentNotAvailableException) {
            // Content NewPipe reports as unavailable may still be served by the player fallback.
            val r = PlayerFallback.resolve(videoId(url), video, maxHeight, audioQuality) ?: throw e
            Log.i(TAG, "resolve ${videoId(url)} via ${r.optString("client")} after \"${e.message}\" (${System.currentTimeMillis() - t0} ms)")
            // For a live answer, pick a rendition from its HLS master when one is given.
            val liveHls = r.optString("hls").takeIf { r.optBoolean("live") && it.isNotEmpty() }
            if (liveHls != null) {
                // If rendition picking fails, the fallback answer keeps its own stream.
                runCatching { liveRendition(liveHls, maxHeight, video, audioQuality) }.getOrNull()
                    ?.let { (stream, audio, height) ->
                        r.put("stream", stream).put("height", height)
                        // Removing audio when the chosen variant names no audio group means the
                        // variant is never paired with an audio URL taken from elsewhere.
                        if (audio != null) r.put("audio", audio) else r.remove("audio")
                    }
            }
            return r.put("url", url)
        }
        Log.i(TAG, "resolve ${info.id} (${System.currentTimeMillis() - t0} ms)")
        // HTTPS-only HLS, used for lives and as a fallback when no progressive format is usable.
        val hls = info.hlsUrl?.takeIf { it.startsWith("https://") }

        val out = JSONObject()
            .put("url", url)
            .put("title", info.name)
            .put("artist", artistName(info.uploaderName))
            .put("cover", hd(best(info.thumbnails, 4000)))
            .put("duration", info.duration)

        val live = info.streamType == StreamType.LIVE_STREAM ||
            info.streamType == StreamType.AUDIO_LIVE_STREAM
        out.put("live", live)

        // For live content, a height of 0 means the height is unknown.
        if (live) {
            // Prefer a rendition picked from the HLS master; otherwise the master itself, then DASH.
            if (hls != null) {
                runCatching { liveRendition(hls, maxHeight, video, audioQuality) }.getOrNull()
                    ?.let { (stream, audio, height) ->
                        out.put("stream", stream).put("height", height)
                        if (audio != null) out.put("audio", audio)
                        return out
                    }
            }
            val source = hls ?: info.dashMpdUrl?.takeIf { it.startsWith("https://") }
            if (source.isNullOrBlank()) throw IllegalArgumentException("Transmissão ao vivo indisponível no momento.")
            return out.put("stream", source).put("height", 0)
        }

        val rate = { s: AudioStream -> s.averageBitrate.toLong() }
        val isM4a = { s: AudioStream -> s.format == MediaFormat.M4A }
        // URL streams only; prefer the ORIGINAL audio track (or untyped ones) whenever one exists.
        val urlAudio = info.audioStreams.filter { it.isUrl }
        // Streams with no track type count as original.
        val originalOnly = urlAudio.filter { it.audioTrackType == null || it.audioTrackType == AudioTrackType.ORIGINAL }
        val audio = AudioQuality.pick(
            if (originalOnly.isNotEmpty()) originalOnly else urlAudio,
            audioQuality,
            rate,
            isM4a
        )
        // Audio-only mode falls back to HLS when no usable audio stream was picked, and throws
        // when neither exists.
        if (!video) {
            return out.put("stream", (audio?.content ?: hls).takeUnless { it.isNullOrBlank() }
                    ?: throw IllegalArgumentException("Áudio indisponível para este conteúdo."))
        }

        // The shorter side of the frame, so portrait videos rank by their real tier.
        fun quality(stream: VideoStream): Int =
            if (stream.width > 0 && stream.height > 0) minOf(stream.width, stream.height) else stream.height

        // quality() uses the shorter side of the frame, so a 1080x1920 portrait stream ranks as
        // 1080 and passes a 1080 cap. Ties are broken by MPEG-4 over other formats, then by frame
        // rate.
        val best = info.videoOnlyStreams.filter { it.isUrl && quality(it) in 1..maxHeight }
            .maxWithOrNull(compareBy<VideoStream>({ quality(it) }, { if (it.format == MediaFormat.MPEG_4) 1 else 0 }, { it.fps }))
        val muxed = info.videoStreams.filter { it.isUrl }.maxByOrNull(::quality)
        // A video-only stream plus audio wins only when it beats the best muxed stream, or when that
        // muxed stream is above maxHeight.
        if (best != null &&
            audio != null &&
            quality(best) > (muxed?.let(::quality)?.takeIf { it <= maxHeight } ?: 0)
        ) {
            // "height" reports the raw height, so a portrait stream reports 1920.
            return out.put("stream", best.content).put("audio", audio.content).put("height", best.height)
        }
        if (muxed != null) return out.put("stream", muxed.content).put("height", muxed.height)
        if (hls == null) throw IllegalStateException("Vídeo indisponível; tente o modo áudio.")
        return out.put("stream", hls).put("height", 0) // HLS: height unknown
    }

    /**
     * Falls back to the raw reference when it cannot be resolved against the master URL.
     */
    private fun absoluteUrl(master: HttpUrl, reference: String): String =
        master.resolve(reference)?.toString() ?: reference

    /**
     * Picks a rendition from a live HLS master playlist: an audio rendition for audio-only, or the
     * highest-bandwidth variant within [maxHeight] for video. Null when the playlist can't be read
     * or lists no variants.
     */
    private fun liveRendition(
        master: String,
        maxHeight: Int,
        video: Boolean,
        audioQuality: String = AudioQuality.NORMAL
    ): Triple<String, String?, Int>? {
        /**
         * Runs once with no retry; a non-2xx response or an empty body gives null.
         */
        val text = http.newCall(okhttp3.Request.Builder().url(master).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.string() ?: return null
        }
        val masterUrl = master.toHttpUrl()
        val audios = linkedMapOf<String, String>()
        val streams = mutableListOf<LiveVariant>()
        var pendingInfo: String? = null
        for (line in text.lines().map { it.trim() }) {
            when {
                // Only audio entries that name both a URI and a GROUP-ID are kept; a repeated
                // group id replaces the earlier entry.
                line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=AUDIO") -> {
                    val uri = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    val group = Regex("GROUP-ID=\"([^\"]+)\"").find(line)?.groupValues?.get(1)
                    if (uri != null && group != null) audios[group] = absoluteUrl(masterUrl, uri)
                }
                line.startsWith("#EXT-X-STREAM-INF:") -> pendingInfo = line
                // A URI line counts only right after an #EXT-X-STREAM-INF line; clearing
                // pendingInfo means a stray URI line is ignored.
                pendingInfo != null && line.isNotEmpty() && !line.startsWith("#") -> {
                    // "RESOLUTION=1280x720" gives 720; a missing RESOLUTION gives 0.
                    val height = Regex("RESOLUTION=\\d+x(\\d+)").find(pendingInfo)?.groupValues?.get(1)?.toInt() ?: 0
                    val bandwidth = Regex("BANDWIDTH=(\\d+)").find(pendingInfo)?.groupValues?.get(1)?.toLong() ?: 0L
                    val audio = Regex("AUDIO=\"([^\"]+)\"").find(pendingInfo)?.groupValues?.get(1)
                    streams += LiveVariant(absoluteUrl(masterUrl, line), height, bandwidth, audio)
                    pendingInfo = null
                }
            }
        }
        if (streams.isEmpty()) return null
        // The audio group of the lowest ("low") or highest bandwidth variant that names a known group.
        val bestAudio = streams.filter { it.audio != null && it.audio in audios }
            .let { if (audioQuality == AudioQuality.LOW) it.minByOrNull { v -> v.bandwidth } else it.maxByOrNull { v -> v.bandwidth } }
            ?.audio
            ?.let(audios::get)

        /**
         * streams is non-empty at this point, so the !! cannot fail; without an audio group, the
         * lowest-bandwidth variant is used.
         */
        if (!video) return Triple(bestAudio ?: streams.minByOrNull { it.bandwidth }!!.url, null, 0)

        /**
         * When no variant fits the cap, the smallest known height is used and variants with no
         * height come last. For example, with a cap of 360 and variants of 480 and 720, the 480
         * variant is chosen.
         */
        val selected = streams.filter { it.height in 1..maxHeight }.maxByOrNull { it.bandwidth }
            ?: streams.minByOrNull { it.height.takeIf { height -> height > 0 } ?: Int.MAX_VALUE }!!
        return Triple(selected.url, selected.audio?.let(audios::get), selected.height)
    }

    /**
     * Lyrics from LRCLIB (lrclib.net): the exact match first, then the top search hit.
     */
    fun lyrics(title: String, artist: String): JSONObject {
        // lyricsTitle turns "Song (Official Video)" into "Song".
        val track = lyricsTitle(title)
        val performer = artistName(artist)
        val url = "https://lrclib.net/api/get".toHttpUrl().newBuilder()
            .addQueryParameter("track_name", track)
            .addQueryParameter("artist_name", performer)
            .build()
        // A successful body is returned as the service sent it; any status other than 404 throws
        // IllegalStateException.
        http.newCall(okhttp3.Request.Builder().url(url).header("User-Agent", LYRICS_AGENT).build()).execute().use { r ->
            if (r.isSuccessful) return JSONObject(r.body!!.string())
            // 404 is a plain miss; anything else is the service failing.
            check(r.code == 404) { "Não foi possível carregar a letra (${r.code})" }
        }
        val s = "https://lrclib.net/api/search".toHttpUrl().newBuilder()
            .addQueryParameter("track_name", track)
            .addQueryParameter("artist_name", performer)
            .build()
        http.newCall(okhttp3.Request.Builder().url(s).header("User-Agent", LYRICS_AGENT).build()).execute().use { r ->
            val results = if (r.isSuccessful) JSONArray(r.body!!.string()) else JSONArray()
            // Only the first hit is used; a failed search counts as no hits.
            if (results.length() > 0) return results.getJSONObject(0)
        }
        // A body, not an error, so the client can show the message.
        return JSONObject().put("plainLyrics", "Letra não encontrada para esta faixa.")
    }

    // Drops bracketed title noise such as "(Official Video)" or "[4K]".
    internal fun lyricsTitle(title: String) = Regex(
        """\s*[(\[][^)\]]*(official|video|lyric|letra|audio|áudio|clipe|visualizer|4k|hd)[^)\]]*[)\]]""",
        RegexOption.IGNORE_CASE
    ).replace(title, "").trim()

    /** "X - Topic" (auto-generated Music lists) -> "X". One rule, two entry points. */
    fun artistName(uploader: String?) = (uploader ?: "").removeSuffix(" - Topic").trim()

    private const val LYRICS_AGENT = "Lanvaro/1.0"

    private fun plainText(description: Description?): String {
        val content = description?.content() ?: return ""
        // Types other than HTML are returned exactly as they came.
        if (description.type()?.name != "HTML") return content
        // The trim removes the trailing newlines that the HTML conversion can leave.
        return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    private fun videoId(url: String) = service.streamLHFactory.getId(url)

    // Only hand NewPipe URLs that are actually YouTube.
    private val okHosts = setOf(
        "www.youtube.com", "youtube.com",
        "m.youtube.com", "music.youtube.com",
        "youtu.be",
    )

    private fun checkUrl(url: String) {
        // toHttpUrl throws IllegalArgumentException for text that is not a URL. The host must
        // match exactly, so plain HTTP and other subdomains are rejected.
        val parsed = url.toHttpUrl()
        require(parsed.isHttps && parsed.host in okHosts) { "Link do YouTube inválido" }
    }

    /**
     * The range 1..180 leaves out a duration of 0 and negative values, which mark an unknown
     * length.
     */
    private fun isShort(i: StreamInfoItem): Boolean =
        // NewPipe's flag first; otherwise up to 180 s with a #short tag or a /shorts/ link.
        i.isShortFormContent ||
        (i.duration in 1..180 &&
            (i.name.contains("#short", ignoreCase = true) || i.url.contains("/shorts/")))

    // The smallest image at least maxWidth wide, else the widest one.
    private fun best(images: List<Image>?, maxWidth: Int): String {
        if (images.isNullOrEmpty()) return ""
        // With widths of 120, 320 and 480 and a maxWidth of 300, the 320 image is chosen; with a
        // maxWidth of 4000, the 480 image is chosen.
        val image = images.filter { it.width >= maxWidth }.minByOrNull { it.width } ?: images.maxByOrNull { it.width }
        return image?.url ?: images.last().url
    }

    /** Asks Google image hosts for a 1080 px version; other URLs pass through. */
    private fun hd(url: String): String = when {
        // Only a size suffix at the very end of the URL is rewritten, for example "…=s88" becomes
        // "…=s1080".
        url.isEmpty() -> url
        "googleusercontent.com" in url || "ggpht.com" in url ->
            url.replace(Regex("=w\\d+-h\\d+[^/]*$"), "=w1080-h1080-l90-rj")
                .replace(Regex("=s\\d+[^/]*$"), "=s1080")
        else -> url
    }

    /**
     * Returns null for any other kind of item, which is why callers use mapNotNull.
     */
    private fun item(item: InfoItem): JSONObject? = when (item) {
        is StreamInfoItem -> JSONObject()
            .put("type", "video")
            .put("url", item.url)
            .put("title", item.name)
            .put("artist", artistName(item.uploaderName))
            .put("channel", item.uploaderName ?: "")
            .put("channelUrl", item.uploaderUrl ?: "")
            .put("channelAvatar", best(item.uploaderAvatars, 68))
            .put("cover", best(item.thumbnails, if (item.isShortFormContent) 400 else 480))
            .put("coverHd", hd(best(item.thumbnails, 4000)))
            .put("duration", item.duration)
            .put("views", item.viewCount)
            .put("uploaded", item.textualUploadDate ?: "")
            .put("uploadedAt", item.uploadDate?.instant?.toEpochMilli() ?: 0L)
            .put("shorts", isShort(item))
            .put("verified", item.isUploaderVerified)
            .put("live", item.streamType == StreamType.LIVE_STREAM)
        is ChannelInfoItem -> JSONObject()
            .put("type", "channel")
            .put("url", item.url)
            .put("title", item.name)
            .put("cover", best(item.thumbnails, 176))
            .put("subscribers", item.subscriberCount)
            .put("videos", item.streamCount)
            .put("description", item.description ?: "")
        is PlaylistInfoItem -> JSONObject()
            .put("type", "playlist")
            .put("url", item.url)
            .put("title", item.name)
            .put("cover", best(item.thumbnails, 480))
            .put("coverHd", hd(best(item.thumbnails, 4000)))
            .put("channel", item.uploaderName ?: "")
            .put("channelUrl", item.uploaderUrl ?: "")
            .put("videos", item.streamCount)
        else -> null // other kinds are skipped
    }

    private fun comment(c: CommentsInfoItem): JSONObject = JSONObject()
        .put("author", c.uploaderName ?: "")
        .put("avatar", best(c.uploaderAvatars, 48))
        .put("text", plainText(c.commentText))
        // `html:false`: o texto já vem puro, sem tags.
        .put("html", false)
        .put("likes", c.likeCount)
        .put("uploaded", c.textualUploadDate ?: "")
        .put("pinned", c.isPinned)
        .put("hearted", c.isHeartedByUploader)
        .put("replies", c.replyCount)
}
