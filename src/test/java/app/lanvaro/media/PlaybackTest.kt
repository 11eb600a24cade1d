package app.lanvaro.media

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
    c.seekToNextMediaItem()
    send("Pausar")
    assertFalse(c.playWhenReady)
    assertEquals(listOf("Tocar", "Parar"), actions().map { it.title })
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
}
