/*
 * Keeps resolved stream URLs per id in three maps (audio only, video/audio pairs, live pairs).
 * Each entry is stamped with its store time and reused while it is younger than TTL. On a miss,
 * Catalog.resolve is called with a watch URL built from the id, and the result is stored. video
 * and live are synchronized on the object, so their misses resolve one at a time, while audio
 * relies only on the concurrent map. forget and retrySlow remove entries so that the next call
 * resolves again.
 */
package app.lanvaro.media

import java.util.concurrent.ConcurrentHashMap

/** Caché de streams resueltos por ID de vídeo, con TTL de 3 h. */
object Streams {
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val TTL = 3 * 60 * 60 * 1000L
    private val audioCache = ConcurrentHashMap<String, Pair<String, Long>>()
    private val videoCache = ConcurrentHashMap<String, Pair<Pair<String, String>, Long>>()
    private val liveCache = ConcurrentHashMap<String, Pair<Pair<String, String>, Long>>()
    // IDs marcados como lentos: no se piden en modo portrait en los siguientes plays.
    private val slow = ConcurrentHashMap.newKeySet<String>()
    /**
     * Height cap passed to resolve for both video and live.
     */
    private const val WATCH_MAX_HEIGHT = 360

    /**
     * Accepts exactly 11 characters from letters, digits, underscore and hyphen. Anything else
     * throws IllegalArgumentException before any cache lookup or network call.
     */
    private fun check(id: String) {
        require(id.matches(Regex("^[a-zA-Z0-9_-]{11}$"))) { "ID de vídeo inválido" }
    }

    fun audio(videoId: String): String {
        check(videoId)
        // Expired entries are not removed here; the fresh result below overwrites them.
        audioCache[videoId]?.let { (url, t) -> if (System.currentTimeMillis() - t < TTL) return url }
        val source = Catalog.resolve("https://www.youtube.com/watch?v=$videoId", video = false).getString("stream")
        audioCache[videoId] = source to System.currentTimeMillis()
        return source
    }

    @Synchronized
    fun video(videoId: String, portrait: Boolean = false): Pair<String, String> {
        check(videoId)
        videoCache[videoId]?.let { (pair, t) -> if (System.currentTimeMillis() - t < TTL) return pair }
        // fast is requested only in portrait for ids not yet marked slow. After retrySlow, the
        // next resolve runs with fast = false.
        val j = Catalog.resolve("https://www.youtube.com/watch?v=$videoId", video = true,
            maxHeight = WATCH_MAX_HEIGHT, fast = portrait && videoId !in slow,
            audioQuality = AudioQuality.LOW)
        val v = j.getString("stream")
        // When no separate audio URL comes back, both halves of the (video, audio) pair are the
        // same URL.
        val a = j.optString("audio").ifBlank { v }
        val pair = v to a
        videoCache[videoId] = pair to System.currentTimeMillis()
        return pair
    }

    /** Directo: resuelve vídeo y audio del live. */
    @Synchronized
    fun live(videoId: String): Pair<String, String> {
        check(videoId)
        liveCache[videoId]?.let { (pair, t) -> if (System.currentTimeMillis() - t < TTL) return pair }
        val j = Catalog.resolve("https://www.youtube.com/watch?v=$videoId", video = true, maxHeight = WATCH_MAX_HEIGHT)
        val v = j.getString("stream")
        val a = j.optString("audio").ifBlank { v }
        val pair = v to a
        liveCache[videoId] = pair to System.currentTimeMillis()
        return pair
    }

    /** Marca el ID como lento y olvida su caché para reintentar; solo la primera vez. */
    fun retrySlow(mediaId: String): Boolean {
        // Returns true only when a video entry exists and the id was newly added to slow. The &&
        // short-circuits, so an id without a video entry is never marked. forget does not clear
        // slow, so a second call returns false.
        return if (videoCache.containsKey(mediaId) && slow.add(mediaId)) { forget(mediaId); true } else false
    }

    fun forget(mediaId: String) {
        audioCache.remove(mediaId); videoCache.remove(mediaId); liveCache.remove(mediaId)
        // Ids with the twitch prefix are also cleared in Twitch: for example, "twitch:abc" calls
        // Twitch.forget("abc").
        if (mediaId.startsWith("twitch:")) Twitch.forget(mediaId.removePrefix("twitch:"))
    }
}
