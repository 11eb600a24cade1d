package app.lanvaro.media

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.web.WebServices

@RunWith(RobolectricTestRunner::class)
class TwitchTest {
    @Before fun up() = WebServices.start()

    private fun logins(a: org.json.JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("login") }

    /**
     * Drives a DataSource as a player would: it opens, reads 100 bytes at a time until a negative
     * count marks the end, closes, and then decodes the bytes as UTF-8.
     */
    private fun read(src: DataSource, uri: String): String {
        src.open(DataSpec(Uri.parse(uri)))
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(100)
        while (true) { val n = src.read(buf, 0, buf.size); if (n < 0) break; out.write(buf, 0, n) }
        src.close()
        return out.toString(Charsets.UTF_8)
    }

    @Test fun topFiltersByLanguage() {
        assertEquals(listOf("gamma_br", "alpha_br"), logins(Twitch.top("pt")))
        assertEquals(3, Twitch.top("").length())
    }

    @Test fun searchPutsLiveByViewersThenOffline() {
        // The padded query is expected to match once trimmed. Live channels come first, ordered by
        // viewers, and the offline one comes last; a blank query throws.
        val found = Twitch.search(" br ")
        assertEquals(listOf("gamma_br", "alpha_br", "brenda"), logins(found))
        assertFalse(found.getJSONObject(2).getBoolean("live"))
        assertThrows(IllegalArgumentException::class.java) { Twitch.search("  ") }
    }

    @Test fun playsChannelThroughDataSourceFromCleanBackup() {
        val m3u8 = read(TwitchPlaylistDataSource(NoFallback), "twitch://alpha_br?q=360p")
        assertTrue(m3u8, m3u8.startsWith("#EXTM3U") && m3u8.contains("/alpha_br/embed/360p30/"))
        assertFalse(m3u8.contains("amazon") || m3u8.contains("/site/"))
        assertEquals("backup", Twitch.adState("alpha_br"))
    }

    @Test fun allSourcesWithAdsKeepOnlyCleanSegments() {
        val m3u8 = Twitch.playlist("gamma_br", "480p")
        assertTrue(m3u8, m3u8.contains("/gamma_br/site/480p30/") && !m3u8.contains("amazon"))
        // Three EXTINF lines are expected, so only ad-free segments remain even when every source
        // has ads.
        assertEquals(3, m3u8.lines().count { it.startsWith("#EXTINF") })
        assertEquals("blocking", Twitch.adState("gamma_br"))
    }

    @Test fun qualityPicksLargestVariantUpToHeight() {
        // Starts at -1 so that the first media sequence, even 0, passes the increasing check.
        var sequence = -1L
        // Expected groups per quality: 400p falls to 360p30, while 100p, below the smallest video
        // variant, still gets 160p30.
        for ((q, group) in listOf("1080p" to "chunked", "400p" to "360p30", "100p" to "160p30", "audio_only" to "audio_only")) {
            val m3u8 = Twitch.playlist("beta_beats", q)
            assertTrue(q, m3u8.contains("/beta_beats/embed/$group/"))
            // Another quality numbers its segments after those already served.
            val next = m3u8.lines().first { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }.substringAfter(':').toLong()
            assertTrue(q, next > sequence)
            sequence = next
        }
    }

    @Test fun offlineChannelFails() {
        assertThrows(IOException::class.java) { read(TwitchPlaylistDataSource(NoFallback), "twitch://brenda") }
    }

    @Test fun otherSchemesGoToFallback() {
        val calls = ArrayList<String>()
        // Records each call so the test can check that open, read and close were each passed
        // through in order, with the same URI and return values.
        val fallback = object : DataSource {
            override fun open(dataSpec: DataSpec): Long { calls += "open ${dataSpec.uri}"; return 7 }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int { calls += "read"; return 7 }
            override fun getUri(): Uri? = Uri.parse("https://x/a.ts")
            override fun close() { calls += "close" }
        }
        val src = TwitchPlaylistDataSource(fallback)
        assertEquals(7L, src.open(DataSpec(Uri.parse("https://x/a.ts"))))
        assertEquals(7, src.read(ByteArray(8), 0, 8))
        assertEquals("https://x/a.ts", src.uri.toString())
        src.close()
        assertEquals(listOf("open https://x/a.ts", "read", "close"), calls)
    }

    private object NoFallback : DataSource {
        override fun open(dataSpec: DataSpec) = throw AssertionError("fallback opened")
        override fun read(buffer: ByteArray, offset: Int, length: Int) = throw AssertionError()
        override fun getUri(): Uri? = null
        override fun close() {}
    }
}
