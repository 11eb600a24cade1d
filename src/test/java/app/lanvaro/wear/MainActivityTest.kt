package app.lanvaro.wear

import android.app.Activity
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.lanvaro.media.WatchLink
import app.lanvaro.media.YoutubeAccount
import java.io.IOException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun views(a: Activity): List<TextView> {
    val out = mutableListOf<TextView>()
    fun walk(v: View) {
      if (v is TextView) out += v
      if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(a.window.decorView)
    return out
  }

  private fun texts(a: Activity) = views(a).map { it.text.toString() }

  private fun click(a: Activity, text: String) = assertTrue(views(a).first { it.text == text }.performClick())

  /**
   * Runs up to 100 rounds of draining the main looper and sleeping 50 ms, about five seconds. A
   * null result keeps it waiting.
   */
  private fun <T> until(get: () -> T?): T {
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      get()?.let { return it }
      Thread.sleep(50)
    }
    throw AssertionError("timed out")
  }

  @Test fun accountScreenShowsSignsInAndOut() {
    val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue("Nenhuma conta no relógio" in texts(first))
    assertTrue(YoutubeAccount.importCookies(first, "SAPISID=abc; HSID=def"))
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue("Conta conectada" in texts(a))
    // Sair signs out, and the same activity is expected to switch to the signed-out text without
    // being rebuilt.
    click(a, "Sair")
    assertFalse(YoutubeAccount.isSignedIn(a))
    assertTrue("Nenhuma conta no relógio" in texts(a))
  }

  @Test fun linksThePhonesAccountOverWifi() {
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    val a = c.get()
    click(a, "Conectar conta do celular")
    val cm = shadowOf(a.getSystemService(ConnectivityManager::class.java))
    val net = ShadowNetwork.newInstance(7)
    cm.setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.0.20/24")) })
    // Callbacks were registered after the click; each one is told that the faked network is up.
    cm.networkCallbacks.forEach { it.onAvailable(net) }
    val code = until { texts(a).firstOrNull { it.startsWith("Código\n") } }.removePrefix("Código\n")
    // The code must be four groups of four word characters joined by hyphens, such as
    // ab12-cd34-ef56-gh78.
    assertTrue(Regex("""(\w{4}-){3}\w{4}""").matches(code))
    val port = texts(a).first { it.startsWith("192.168.0.20:") }.substringAfter(':').toInt()
    val host = "127.0.0.1:$port"
    try {
      assertTrue(YoutubeAccount.importCookies(a, "SAPISID=abc; HSID=def"))
      // Draws new codes until one differs from the shown code after normalize, so the send below
      // is certain to use a wrong code.
      val wrong = generateSequence { WatchLink.newCode() }.first { it != WatchLink.normalize(code) }
      val e = assertThrows(IOException::class.java) { WatchLink.send(a, host, wrong) }
      assertTrue(e.message!!.startsWith("Código errado"))
      WatchLink.send(a, host, code)
      assertEquals("Conta conectada", until { ShadowToast.getTextOfLatestToast() })
      assertTrue("Conta conectada" in texts(a))
      // After a successful link the listening port is expected to be closed, so a new connection
      // fails.
      assertThrows(IOException::class.java) { Socket("127.0.0.1", port).close() }
    } finally {
      c.pause().stop().destroy()
    }
  }

  @Test fun linkShowsTheAddressAgainAfterRestart() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val shown = mutableListOf<String>()
    // A bare listener records each address given to onReady; each start and stop round must
    // deliver one more.
    val link = AccountLink(a, object : AccountLink.Listener {
      override fun onReady(address: String, code: String, qr: Bitmap) { shown += address }
      override fun onWaitingForWifi() {}
      override fun onLinked(name: String) {}
      override fun onError(message: String) {}
    })
    val cm = shadowOf(a.getSystemService(ConnectivityManager::class.java))
    val net = ShadowNetwork.newInstance(8)
    cm.setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.0.21/24")) })
    try {
      for (round in 1..2) {
        link.start()
        cm.networkCallbacks.forEach { it.onAvailable(net) }
        until { shown.takeIf { it.size == round } }
        link.stop()
      }
    } finally {
      // Runs stop again after the loop's own stop, so a failed wait still leaves the link shut
      // down.
      link.stop()
    }
  }
}
