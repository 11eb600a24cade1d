package app.lanvaro.start

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import app.lanvaro.media.PlaybackService
import app.lanvaro.wear.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.web.WebServices

/**
 * Starts the watch app under Robolectric, the Android host here: the stand-in web services come
 * up, PlaybackService is created as Android creates a bound service, MainActivity is launched as
 * the launcher does, the main looper runs a few seconds, and the
 * screen's texts are printed and a screenshot written. A start, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchStart {
  @Test
  fun start() {
    WebServices.start()
    // Android creates a bound service when something binds to it; Robolectric leaves that to the host.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, PlaybackService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    repeat(30) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
      Thread.sleep(100)
    }
    val root = activity.window.decorView
    texts(root).forEach { println("tela: $it") }
    val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(shot))
    val png = File("target/watch-start.png").absoluteFile
    png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: $png")
  }

  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(WatchStart::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
