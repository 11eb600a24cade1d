/*
 * Builds media3 MediaItems from the JSON track and download objects it is given, and drives a
 * Player with them. online, twitch and offline each turn an object into a lanvaro, twitch or file
 * URI and pass it to item, which records the media type that isVideo later reads. connect binds a
 * MediaController to PlaybackService asynchronously, and state reports a player's status back as
 * JSON.
 */
package app.lanvaro.media

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject
import java.io.File

/**
 * Turns the track objects from the JS side into [MediaItem]s and drives the player.
 */
object Playback {
  /** Connects to the playback service and delivers the controller on the main thread. */
  fun connect(context: Context, ready: (MediaController) -> Unit): ListenableFuture<MediaController> {
    val future = MediaController.Builder(
      context, SessionToken(context, ComponentName(context, PlaybackService::class.java)),
    ).buildAsync()
    // The listener runs on the main looper after completion, so get() returns at once there.
    future.addListener(
      {
        // A cancelled future is ignored. Failures from get() and from the ready callback alike are
        // logged.
        if (!future.isCancelled) runCatching { ready(future.get()) }
          .onFailure { Log.w("Lanvaro", "playback connect", it) }
      },
      { runnable -> Handler(Looper.getMainLooper()).post(runnable) },
    )
    return future
  }

  private fun videoId(url: String): String {
    val uri = Uri.parse(url)
    // Takes the v parameter of a watch?v=abc URL, else the last segment of a /shorts/abc URL, else
    // empty.
    return uri.getQueryParameter("v") ?: uri.lastPathSegment.orEmpty()
  }

  /** Builds a streamable item for a track; Twitch entries are handed to [twitch]. */
  fun online(item: JSONObject, video: Boolean = false): MediaItem {
    if (item.optString("type") == "twitch") return twitch(item, video)
    val id = videoId(item.getString("url"))
    val path = if (item.optBoolean("live")) "/live" else ""
    val short = item.optBoolean("shorts") || item.optString("url").contains("/shorts/")
    val uri = Uri.parse(
      "lanvaro://$id$path${when {
        !video -> ""
        short && path.isEmpty() -> "?v=1&s=1"
        else -> "?v=1"
      }}"
    )
    val cover = item.optString("coverHd").ifBlank { item.optString("cover") }
    return item(id, uri, item.optString("title"), item.optString("artist"), cover, video)
  }

  fun twitch(item: JSONObject, video: Boolean = true): MediaItem {
    // Lowercased so that any casing of a login gives the same media id and host.
    val login = item.getString("login").lowercase()
    // `q` selects the rendition: 360p for video, audio only otherwise.
    val uri = Uri.parse("twitch://$login?q=" + if (video) "360p" else "audio_only")
    return item(
      "twitch:$login",
      uri,
      item.optString("title"),
      item.optString("artist", login),
      item.optString("cover"),
      video,
    )
  }

  /** Builds an item for a downloaded file. */
  fun offline(job: JSONObject): MediaItem {
    val file = File(job.getString("file"))
    val cover = job.optString("coverFile").takeIf { it.isNotBlank() }?.let { Uri.fromFile(File(it)).toString() }
      ?: job.optString("cover")
    // The id comes from the URL when possible, as in online, so a download and its streamed track
    // share one media id.
    return item(
      videoId(job.optString("url")).ifBlank { job.getString("id") },
      Uri.fromFile(file),
      job.optString("title"),
      job.optString("artist"),
      cover,
      job.optBoolean("video"),
    )
  }

  private fun item(id: String, uri: Uri, title: String, artist: String, cover: String, video: Boolean): MediaItem {
    val metadata = MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist)
      .setMediaType(if (video) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_MUSIC)
      .apply { if (cover.isNotBlank()) setArtworkUri(Uri.parse(cover)) }
      .build()
    // The URI is also kept in request metadata, which media3 carries through the controller to the
    // session, where the plain URI is dropped.
    val request = MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()
    return MediaItem.Builder()
      .setMediaId(id)
      .setUri(uri)
      .setMediaMetadata(metadata)
      .setRequestMetadata(request)
      .build()
  }

  fun isVideo(item: MediaItem?): Boolean = item?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_VIDEO

  /** Plays `items` in order, starting at `index` (clamped to the list). */
  fun playAll(player: Player, items: List<MediaItem>, index: Int) {
    if (items.isEmpty()) return
    // For a 3-item list, index 5 starts at item 2 and index -1 at item 0, each from position 0.
    player.setMediaItems(items, index.coerceIn(0, items.lastIndex), 0)
    player.prepare()
    player.play()
  }

  fun play(player: Player, track: JSONObject) = playAll(player, listOf(online(track)), 0)

  /**
   * Times are in seconds. An unknown duration, C.TIME_UNSET, is negative and is reported as 0.
   */
  fun state(player: Player): JSONObject = JSONObject()
    .put("playing", player.isPlaying)
    .put("position", player.currentPosition / 1000.0)
    .put("duration", player.duration.coerceAtLeast(0) / 1000.0)
    .put("title", player.mediaMetadata.title?.toString().orEmpty())
    .put("artist", player.mediaMetadata.artist?.toString().orEmpty())
    .put("cover", player.mediaMetadata.artworkUri?.toString().orEmpty())
    .put("error", player.playerError?.localizedMessage.orEmpty())
}
