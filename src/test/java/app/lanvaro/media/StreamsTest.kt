/*
 * Checks stream selection through Catalog.resolve and the Streams cache. Catalog.resolve returns a
 * JSON object with a stream URL and, in some cases, an audio URL, a height and a client. URLs are
 * compared by their itag query value, which the itag helper pulls out, and WebServices.start()
 * runs before every test.
 */
package app.lanvaro.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.web.WebServices

@RunWith(RobolectricTestRunner::class)
class StreamsTest {
    private val watch = "https://www.youtube.com/watch?v="

    @Before fun up() = WebServices.start()

    /**
     * Takes the digits after the first itag= in the URL; a URL without one fails at the !! rather
     * than as an assertion mismatch.
     */
    private fun itag(url: String) = Regex("itag=(\\d+)").find(url)!!.groupValues[1]

    @Test fun resolvePicksAudioByQualityAndOriginalTrack() {
        val pick = { q: String -> itag(Catalog.resolve(watch + "smbMorro001", video = false, audioQuality = q).getString("stream")) }
        assertEquals(listOf("140", "251", "139"), listOf("normal", "high", "low").map(pick))
    }

    @Test fun resolveVideoOnlyPlusAudioOnlyWhenBetterThanMuxed() {
        // With a 1080 ceiling a separate video-only and audio-only pair is expected. With 360 the
        // muxed itag 18 alone is expected, with no audio key.
        val hd = Catalog.resolve(watch + "smbMorro002", video = true, maxHeight = 1080)
        assertEquals(listOf("136", "140", "720"), listOf(itag(hd.getString("stream")), itag(hd.getString("audio")), hd.getString("height")))
        val sd = Catalog.resolve(watch + "smbMorro002", video = true, maxHeight = 360)
        assertEquals("18", itag(sd.getString("stream")))
        assertFalse(sd.has("audio"))
    }

    @Test fun fastPathAndUnavailableGoThroughPlayerApi() {
        assertEquals("IOS", Catalog.resolve(watch + "cozinha0001", video = true, maxHeight = 360, fast = true).getString("client"))
        val blocked = Catalog.resolve(watch + "mareBlock01", video = false)
        assertEquals("IOS", blocked.getString("client"))
        assertEquals("140", itag(blocked.getString("stream")))
    }

    @Test fun liveResolvesRenditionFromHlsMaster() {
        val v = Catalog.resolve(watch + "smbLive0001", video = true, maxHeight = 360)
        assertTrue(v.getString("stream").endsWith("/hls/smbLive0001/video/360/index.m3u8"))
        assertTrue(v.getString("audio").endsWith("/audio/128/index.m3u8"))
        assertEquals(360, v.getInt("height"))
        val low = Catalog.resolve(watch + "smbLive0001", video = false, audioQuality = "low")
        assertTrue(low.getString("stream").endsWith("/audio/48/index.m3u8"))
    }

    @Test fun streamsCacheForgetAndRetrySlow() {
        // The second call must give an equal pair, so it comes from the cache; after forget a
        // fresh lookup gives a different one.
        val first = Streams.video("cozinha0002")
        assertEquals(first, Streams.video("cozinha0002"))
        Streams.forget("cozinha0002")
        assertNotEquals(first, Streams.video("cozinha0002"))

        assertTrue(Streams.video("cozShort001", portrait = true).first.contains("&c=IOS"))
        // The first retrySlow returns true, and the next portrait lookup has no &c= tag; a second
        // retrySlow then returns false.
        assertTrue(Streams.retrySlow("cozShort001"))
        assertFalse(Streams.video("cozShort001", portrait = true).first.contains("&c="))
        assertFalse(Streams.retrySlow("cozShort001"))
    }
}
