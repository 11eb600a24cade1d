/*
 * Checks YoutubeLoginActivity, which reports through the onResult callback whether a YouTube
 * session was captured, and checks YoutubeAccount sign-out. The login WebView is driven by calling
 * its client's onPageFinished directly. The activity finishes once the cookie store holds SAPISID
 * for youtube.com.
 */
package app.lanvaro.media

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoutubeLoginActivityTest {
  private val results = mutableListOf<Boolean>()

  @Before fun listen() {
    // onResult is set on the class rather than on an instance, so each test sets it again to
    // append to its own list.
    YoutubeLoginActivity.onResult = { results += it }
  }

  private fun pageFinished(a: YoutubeLoginActivity) {
    fun find(v: View): WebView? = v as? WebView
      ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val web = find(a.window.decorView)!!
    shadowOf(web).webViewClient.onPageFinished(web, "https://www.youtube.com/")
  }

  @Test fun capturesTheSessionOnceThenSignsOut() {
    val c = Robolectric.buildActivity(YoutubeLoginActivity::class.java).setup()
    pageFinished(c.get())
    assertFalse(c.get().isFinishing)
    CookieManager.getInstance().setCookie("https://www.youtube.com", "SAPISID=abc")
    pageFinished(c.get())
    assertTrue(c.get().isFinishing)
    c.pause().stop().destroy()
    assertEquals(listOf(true), results)
    val ctx = c.get().applicationContext
    assertTrue(YoutubeAccount.isSignedIn(ctx))
    YoutubeAccount.signOut(ctx)
    // Main-looper work is run before checking, so whatever signOut queued there has taken effect.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(YoutubeAccount.isSignedIn(ctx))
    assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com"))
  }

  @Test fun leavingWithoutSessionReportsFalse() {
    val c = Robolectric.buildActivity(YoutubeLoginActivity::class.java).setup()
    // Leaving without a session cookie still delivers one result, false, once the activity is
    // destroyed.
    c.get().finish()
    c.pause().stop().destroy()
    assertEquals(listOf(false), results)
  }
}
