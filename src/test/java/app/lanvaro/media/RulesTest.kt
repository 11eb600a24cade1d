package app.lanvaro.media

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  @Test fun linkCodes() {
    val code = WatchLink.newCode()
    assertTrue(WatchLink.isValidCode(code))
    val pretty = WatchLink.pretty(code)
    assertTrue(Regex("""(\w{4}-){3}\w{4}""").matches(pretty))
    assertEquals(code, WatchLink.normalize(pretty.lowercase()))
    assertTrue(WatchLink.isValidCode(pretty.lowercase()))
    for (bad in listOf("0", "O", "1", "I", "L")) assertFalse(WatchLink.isValidCode(code.dropLast(1) + bad))
    assertFalse(WatchLink.isValidCode(code.drop(1)))
  }

  @Test fun sealing() {
    val code = WatchLink.newCode()
    val sealed = WatchLink.seal(code, "{\"cookies\":\"a=b\"}")
    assertEquals("{\"cookies\":\"a=b\"}", WatchLink.open(WatchLink.pretty(code), sealed))
    assertNull(WatchLink.open(WatchLink.newCode(), sealed))
    val bytes = java.util.Base64.getDecoder().decode(sealed)
    bytes[20] = (bytes[20].toInt() xor 1).toByte()
    assertNull(WatchLink.open(code, java.util.Base64.getEncoder().encodeToString(bytes)))
  }

  @Test fun parseHost() {
    assertEquals("192.168.0.20" to 8090, WatchLink.parseHost(" 192.168.0.20 "))
    assertEquals("10.0.0.5" to 8093, WatchLink.parseHost("http://10.0.0.5:8093/#ABCD"))
    for (bad in listOf("watch.local:8090", "10.0.0.5:70000")) {
      assertThrows(IllegalArgumentException::class.java) { WatchLink.parseHost(bad) }
    }
  }

  private fun fmt(url: String, mime: String, bitrate: Long = 0, w: Int = 0, h: Int = 0) =
    JSONObject().put("url", "https://m/$url").put("mimeType", mime).put("bitrate", bitrate).put("width", w).put("height", h)

  private fun response(adaptive: List<JSONObject>, combined: List<JSONObject> = emptyList(), details: JSONObject = JSONObject()) =
    JSONObject().put("videoDetails", details).put("streamingData", JSONObject()
      .put("adaptiveFormats", JSONArray(adaptive)).put("formats", JSONArray(combined)).put("hlsManifestUrl", "https://m/hls"))

  @Test fun fallbackStreamsAndMetadata() {
    val details = JSONObject().put("videoId", "v1").put("title", "T").put("author", "Ana - Topic").put("channelId", "UC1")
      .put("viewCount", "42").put("lengthSeconds", "61")
      .put("thumbnail", JSONObject().put("thumbnails", JSONArray().put(JSONObject().put("url", "s")).put(JSONObject().put("url", "l"))))
    val audios = listOf(
      fmt("a128", "audio/mp4", 128_000), fmt("a160", "audio/webm", 160_000), fmt("a48", "audio/webm", 48_000),
      fmt("dub", "audio/mp4", 256_000).put("audioTrack", JSONObject().put("audioIsDefault", false)),
      fmt("drc", "audio/mp4", 300_000).put("isDrc", true),
    )
    val audio = PlayerFallback.streams(response(audios, details = details), false, 0)!!
    assertEquals("https://m/a128", audio.getString("stream"))
    assertEquals("https://m/a160", PlayerFallback.streams(response(audios), false, 0, "high")!!.getString("stream"))
    assertEquals("https://m/a48", PlayerFallback.streams(response(audios), false, 0, "low")!!.getString("stream"))
    assertEquals(listOf("https://www.youtube.com/watch?v=v1", "T", "Ana", "https://www.youtube.com/channel/UC1", "l"),
      listOf("url", "title", "artist", "channelUrl", "cover").map { audio.getString(it) })
    assertEquals(listOf(42L, 61L), listOf("views", "duration").map { audio.getLong(it) })

    val videos = audios + fmt("v720", "video/mp4", w = 1280, h = 720) + fmt("v360", "video/webm", w = 640, h = 360)
    val combined = listOf(fmt("c360", "video/mp4", w = 640, h = 360))
    val adaptive = PlayerFallback.streams(response(videos, combined), true, 1080)!!
    assertEquals(listOf("https://m/v720", "https://m/a128", "720"), listOf("stream", "audio", "height").map { adaptive.getString(it) })
    val muxed = PlayerFallback.streams(response(videos, combined), true, 480)!!
    assertEquals("https://m/c360", muxed.getString("stream"))
    assertFalse(muxed.has("audio"))

    val live = PlayerFallback.streams(response(videos, combined, JSONObject().put("isLive", true)), true, 1080)!!
    assertEquals(listOf("https://m/hls", "0"), listOf("stream", "height").map { live.getString(it) })
    assertNull(PlayerFallback.streams(JSONObject().put("videoDetails", details), true, 1080))
  }

  @Test fun twitchMasterAndPick() {
    val master = """
      #EXTM3U
      #EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID="chunked",NAME="1080p60 (source)",DEFAULT=YES
      #EXT-X-STREAM-INF:BANDWIDTH=6000000,RESOLUTION=1920x1080,VIDEO="chunked"
      https://t/src.m3u8
      #EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID="720p30",NAME="720p"
      #EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720,VIDEO="720p30"
      https://t/720.m3u8
      #EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID="160p30",NAME="160p"
      #EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=284x160,VIDEO="160p30"
      https://t/160.m3u8
      #EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID="audio_only",NAME="audio_only"
      #EXT-X-STREAM-INF:BANDWIDTH=160000,VIDEO="audio_only"
      https://t/audio.m3u8
    """.trimIndent()
    val v = Twitch.parseMaster(master)
    assertEquals(Twitch.Variant("1080p60 (source)", "https://t/src.m3u8", 6_000_000, 1080), v[0])
    assertEquals(listOf("720p", "160p", "audio_only"), v.drop(1).map { it.name })
    val pick = { q: String, from: List<Twitch.Variant> -> Twitch.pick(from, q).name }
    assertEquals("audio_only", pick("audio_only", v))
    assertEquals("160p", pick("audio_only", v.dropLast(1)))
    assertEquals("1080p60 (source)", pick("best", v))
    assertEquals("720p", pick("720p60", v))
    assertEquals("160p", pick("100p", v))
  }

  @Test fun audioQuality() {
    assertEquals(listOf("low", "high", "normal", "normal"), listOf("low", "high", null, "x").map(AudioQuality::parse))
    val items = listOf(24_000L to false, 64_000L to true, 128_000L to true, 160_000L to false)
    val pick = { q: String, from: List<Pair<Long, Boolean>> -> AudioQuality.pick(from, q, { it.first }, { it.second })?.first }
    assertEquals(64_000L, pick("low", items))
    assertEquals(24_000L, pick("low", items.take(1)))
    assertEquals(128_000L, pick("normal", items))
    assertEquals(160_000L, pick("normal", items.filterNot { it.second }))
    assertEquals(160_000L, pick("high", items))
    assertNull(pick("high", emptyList()))
  }

  @Test fun lyricsTitle() {
    assertEquals("Song", Catalog.lyricsTitle("Song (Official Video) [4K]"))
    assertEquals("Canção", Catalog.lyricsTitle("Canção [Letra]"))
    assertEquals("Song (feat. Ana)", Catalog.lyricsTitle("Song (feat. Ana)"))
  }
}
