package app.lanvaro.media

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import android.widget.TextView
import app.lanvaro.wear.MainActivity
import app.lanvaro.wear.RingProgressView
import app.lanvaro.wear.Ut
import app.lanvaro.wear.WatchShorts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import standin.web.WebServices
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.buildService(PlaybackService::class.java)

  /** The host's part: Android creates the service and hands its binder to whoever binds to it. */
  @Before fun host() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
    service.create()
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, PlaybackService::class.java), service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
  }

  @After fun down() { service.destroy() }

  private fun idleUntil(done: () -> Boolean) {
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    fail("timed out")
  }

  private fun connect(): MediaController {
    var c: MediaController? = null
    Playback.connect(app) { c = it }
    idleUntil { c != null }
    return c!!
  }

  private fun download(name: String, bytes: Int = 32_000): MediaItem {
    val f = File(app.filesDir, name).apply { if (bytes > 0) writeBytes(ByteArray(bytes)) }
    return Playback.offline(JSONObject().put("id", name).put("file", f.path).put("title", "Faixa $name"))
  }

  private fun online(vararg items: MediaItem): MediaController {
    WebServices.start()
    val c = connect()
    Playback.playAll(c, items.toList(), 0)
    idleUntil { c.isPlaying }
    return c
  }

  private fun yt(id: String, path: String = "watch?v=") = JSONObject().put("url", "https://www.youtube.com/$path$id")

  private fun actions() = shadowOf(service.get()).lastForegroundNotification.actions

  private fun send(title: String) {
    actions().first { it.title == title }.actionIntent.send()
    service.withIntent(shadowOf(app).allStartedServices.last()).startCommand(0, 1)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test fun offlinePlaysDownloadedFile() {
    val c = connect()
    Playback.playAll(c, listOf(download("a")), 0)
    idleUntil { c.isPlaying }
    val state = Playback.state(c)
    assertEquals("Faixa a", state.getString("title"))
    assertEquals("", state.getString("error"))
  }

  @Test fun failedItemIsSkipped() {
    val c = connect()
    Playback.playAll(c, listOf(download("missing", 0), download("b")), 0)
    idleUntil { c.isPlaying }
    assertEquals(1, c.currentMediaItemIndex)
  }

  @Test fun notificationFollowsPlayerAndStopStopsService() {
    val c = connect()
    Playback.playAll(c, listOf(download("a"), download("b")), 0)
    idleUntil { c.isPlaying }
    assertEquals(listOf("Pausar", "Próxima", "Parar"), actions().map { it.title })
    // On the watch, playing makes it an ongoing activity showing the title.
    assertEquals("Faixa a", shadowOf(service.get()).lastForegroundNotification.extras.getString("ongoing_activity_status"))
    c.seekToNextMediaItem()
    send("Pausar")
    assertFalse(c.playWhenReady)
    assertEquals(listOf("Tocar", "Parar"), actions().map { it.title })
    assertFalse(shadowOf(service.get()).lastForegroundNotification.extras.getBoolean("ongoing_activity"))
    send("Parar")
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertEquals(0, c.mediaItemCount)
  }

  @Test fun sleepTimerPauses() {
    val c = connect()
    Playback.playAll(c, listOf(download("a", 1_600_000)), 0)
    idleUntil { c.isPlaying }
    PlaybackService.sleepTimer(1)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
    assertTrue(c.isPlaying)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertFalse(c.playWhenReady)
    assertEquals(0L, PlaybackService.sleepAt)
  }

  @Test fun videoActivityShowsServicePlayer() {
    val activity = Robolectric.buildActivity(VideoActivity::class.java).setup().get()
    val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PlayerView
    idleUntil { view.player != null }
    Playback.playAll(connect(), listOf(download("a")), 0)
    idleUntil { view.player!!.isPlaying }
  }

  @Test fun audioAndVideoItemsResolveThroughStreams() {
    assertEquals(4.0, Playback.state(online(Playback.online(yt("smbMorro001")))).getDouble("duration"), 0.0)
    // Both parts go through Streams.video (itag 18); an audio part resolved as audio would clip the merge to 4 s.
    assertEquals(12.5, Playback.state(online(Playback.online(yt("smbMorro002"), true))).getDouble("duration"), 0.0)
  }

  @Test fun expiredFastShortIsRetriedSlowOnce() {
    val c = online(Playback.online(yt("mare403Vid1", "shorts/"), true), Playback.online(yt("smbMorro001")))
    assertEquals(0, c.currentMediaItemIndex)
    assertFalse(Streams.retrySlow("mare403Vid1"))
  }

  @Test fun liveAndTwitchPlayTheirRenditions() {
    online(Playback.online(yt("smbLive0001").put("live", true), true))
    online(Playback.twitch(JSONObject().put("login", "alpha_br")))
    assertEquals("backup", Twitch.adState("alpha_br"))
  }

  @Test fun watchShortsPlayWithProgressRing() {
    WebServices.start()
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun views(v: android.view.View = a.window.decorView): List<android.view.View> =
      listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    views().first { it is TextView && it.text == "Shorts" }.performClick()
    // WatchShorts.refresh fails here (YoutubeAccount's hidden strings) and says so in the error colour.
    idleUntil { views().any { it is TextView && it.isShown && it.currentTextColor == Ut.ERROR } }
    val c = connect()
    WatchShorts.play(c, JSONObject().put("items", org.json.JSONArray().put(yt("smbShort001", "shorts/").put("shorts", true))).put("next", JSONObject.NULL))
    idleUntil { c.isPlaying }
    val ring = views().filterIsInstance<RingProgressView>().single()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(ring.progress > 0f)
  }
}
