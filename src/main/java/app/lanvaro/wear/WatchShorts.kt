package app.lanvaro.wear

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.media3.common.Player

import app.lanvaro.media.Playback
import app.lanvaro.media.YoutubeAccount

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Shorts feed played on the watch: each page is queued as ordinary videos, and the queue is
 *  topped up from the feed's continuation as it runs low. */
object WatchShorts {
  /**
   * Continuation for the next page; null once the feed has no more.
   */
  @Volatile var token: String? = null
    private set
  @Volatile private var loading = false
  @Volatile var active = false
  private val io = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /** Bumped on every fresh page; a slow append from an older page must not graft itself onto the
   *  queue that replaced it (the stale continuation belonged to the old feed). */
  private var generation = 0

  fun page(ctx: Context, token: String?): JSONObject {
    val page = YoutubeAccount.shorts(ctx, token)
    val items = page.getJSONArray("items")
    // Best-effort titles: resolve up to 12 untitled items in parallel, waiting at most 6s on each.
    val untitled = (0 until items.length()).map { items.getJSONObject(it) }
        .filter { it.optString("title").isBlank() }
        .take(12)
    if (untitled.isNotEmpty()) {
      val resolver = Executors.newFixedThreadPool(4)
      try {
        untitled
            .map { item ->
              val id = item.optString("url").substringAfterLast('/')
              // The lookup only returns the info; the item is written here, so a lookup that
              // outlives its wait never touches it.
              item to resolver.submit<JSONObject?> { runCatching { YoutubeAccount.shortInfo(ctx, id) }.getOrNull() }
            }
            .forEach { (item, lookup) ->
              runCatching { lookup.get(6, TimeUnit.SECONDS) }.getOrNull()?.let {
                item.put("title", it.optString("title")).put("artist", it.optString("channel"))
              }
            }
      } finally {
        // Interrupts lookups still running so the page returns without waiting for them.
        resolver.shutdownNow()
      }
    }
    // Anything still untitled gets a generic label.
    for (i in 0 until items.length()) {
      val item = items.getJSONObject(i)
      if (item.optString("title").isBlank()) item.put("title", "Short")
    }
    return page
  }

  fun play(player: Player, page: JSONObject) {
    // Any append still in flight for the previous queue is discarded when it lands.
    generation++
    token = next(page)
    active = true
    val items = page.getJSONArray("items")
    Playback.playAll(
        player,
        (0 until items.length()).map { Playback.online(items.getJSONObject(it), true) },
        0)
  }

  /** Append the next Shorts page when the queue is about to end. */
  fun moreIfNeeded(ctx: Context, player: Player) {
    val cont = token ?: return
    if (!active || loading) return
    // Loads only when 3 or fewer items remain after the current one; 10 items at index 7 leaves 3,
    // so it loads.
    if (player.mediaItemCount - player.currentMediaItemIndex > 3) return
    // Set before going async so repeated calls don't start parallel fetches; cleared on the main
    // thread.
    loading = true
    val queueGeneration = generation
    // The application context keeps the background job from holding an Activity.
    val app = ctx.applicationContext
    io.execute {
      val fetched = runCatching { page(app, cont) }.getOrNull()
      main.post {
        loading = false
        // Drop the page if playback stopped or a fresh feed replaced the queue meanwhile.
        if (fetched == null || !active || queueGeneration != generation) return@post
        token = next(fetched)
        val items = fetched.getJSONArray("items")
        player.addMediaItems(
            (0 until items.length()).map { Playback.online(items.getJSONObject(it), true) })
      }
    }
  }

  /** A genuinely fresh feed for THIS button press: fetch asynchronously, drop anything the current
   *  queue already holds, and swap the queue once the new page is in hand (a failed fetch leaves
   *  the queue as it was). done(null) = playing, done(error) = say it. */
  fun refresh(ctx: Context, player: Player, done: (String?) -> Unit) {
    val gen = ++generation
    val app = ctx.applicationContext
    val seen = (0 until player.mediaItemCount)
        .map { player.getMediaItemAt(it).mediaId }.toHashSet()
    // Paused while the fetch runs; a failed fetch leaves the queue paused.
    player.pause()
    io.execute {
      val fresh = runCatching {
        // Walk up to 3 pages for items the current queue doesn't already hold.
        var feed = page(app, null)
        var hops = 0
        while (true) {
          val arr = feed.getJSONArray("items")
          val keep = JSONArray((0 until arr.length()).map { arr.getJSONObject(it) }
              .filter { it.optString("url").substringAfterLast('/') !in seen })
          val cont = next(feed)
          // Stops on new items, end of feed, or the third hop; the last page's continuation stays
          // for later appends.
          if (keep.length() > 0 || cont == null || ++hops >= 3) {
            feed.put("items", keep)
            break
          }
          feed = page(app, cont)
        }
        feed
      }
      main.post {
        if (gen != generation) return@post  // superseded by another press
        val page = fresh.getOrElse { return@post done(it.localizedMessage ?: "Falha de rede") }
        if (page.getJSONArray("items").length() == 0) done("Nenhum Short encontrado")
        else {
          play(player, page)
          done(null)
        }
      }
    }
  }

  private fun next(page: JSONObject): String? =
      page.optString("next").takeIf { it.isNotBlank() && it != "null" }
}
