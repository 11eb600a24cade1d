package app.lanvaro.media

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import standin.web.WebServices

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val yt = "https://www.youtube.com"
    private val channel = "$yt/channel/UCmorroSamba"

    @Before fun up() = WebServices.start()

    private fun items(page: JSONObject) = page.getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private fun titles(page: JSONObject) = items(page).map { it.getString("title") }
    private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }

    @Test fun searchByKindAndMore() {
        val all = Catalog.search("samba", "all")
        assertEquals(listOf("channel", "playlist", "video"), items(all).map { it.getString("type") }.distinct())
        val more = Catalog.more(all.getString("next"))
        assertEquals(listOf("Samba ao vivo 24 horas", "Samba da maré"), titles(more))
        assertTrue(more.isNull("next"))
        val videos = Catalog.search("samba", "videos")
        assertEquals(6, items(videos).size)
        assertTrue(items(videos).none { it.getBoolean("shorts") })
        assertEquals(listOf("Banda Maré"), items(Catalog.search("samba", "music")).map { it.getString("artist") })
        assertEquals(listOf("Samba do Morro"), titles(Catalog.search("samba", "channels")))
    }

    @Test fun shortsTopUpReadsPastShortlessPages() {
        val shorts = Catalog.search("samba", "shorts")
        assertEquals(listOf("Pandeiro em 30 segundos #shorts", "Passo de samba rápido #shorts", "Samba no pé #shorts"), titles(shorts))
    }

    @Test fun emptyQueryRefusedAndSuggestionsByPrefix() {
        assertThrows(IllegalArgumentException::class.java) { Catalog.search("  ", "all") }
        val s = strings(Catalog.suggestions("SAM"))
        assertTrue(s.size == 5 && s.all { it.startsWith("sam") })
    }

    @Test fun kiosksAndEmptyKioskFallsBackToSearch() {
        assertEquals(listOf("trending", "trending_music"), strings(Catalog.kiosks()))
        val trending = Catalog.kiosk("trending")
        assertEquals("Maré Alta", titles(trending)[0])
        assertEquals(3, items(Catalog.more(trending.getString("next"))).size)
        val music = Catalog.kiosk("trending_music")
        assertTrue(music.has("suggestion"))
        assertEquals(listOf("Maré Alta", "Músicas do mar"), titles(music))
        assertThrows(ExtractionException::class.java) { Catalog.kiosk("trending_nothing") }
    }

    @Test fun channelTabsAndMore() {
        val c = Catalog.channel(channel)
        assertEquals("Samba do Morro", c.getString("title"))
        assertEquals(listOf("videos", "shorts", "livestreams", "playlists"), strings(c.getJSONArray("tabs")))
        val videos = c.getJSONObject("videos")
        assertEquals(listOf("Samba do morro ao vivo no estúdio", "Roda de samba completa", "Samba de raiz: a história do pandeiro"), titles(videos))
        assertEquals(listOf("Pagode e samba no quintal"), titles(Catalog.more(videos.getString("next"))))
        assertEquals(3, items(Catalog.channelTab(channel, "shorts")).size)
        assertEquals(listOf("Samba ao vivo 24 horas"), titles(Catalog.channelTab(channel, "livestreams")))
        assertEquals(0, items(Catalog.channelTab("$yt/channel/UCcozinhaVo", "playlists")).size)
    }

    @Test fun playlistAndMore() {
        val p = Catalog.playlist("$yt/playlist?list=PLmorroClassicos")
        assertEquals("Clássicos do samba", p.getString("title"))
        assertEquals(5, p.getInt("count"))
        val rest = Catalog.more(p.getString("next"))
        assertEquals(listOf("Pagode e samba no quintal", "Samba da maré"), titles(rest))
        assertTrue(rest.isNull("next"))
    }

    @Test fun videoPageRelatedAndComments() {
        val url = "$yt/watch?v=smbMorro001"
        val v = Catalog.video(url)
        assertEquals("Samba do Morro", v.getString("channel"))
        assertEquals(4100, v.getLong("likes"))
        assertFalse(v.getString("description").contains("<"))
        val related = Catalog.related(url)
        assertTrue(related.length() > 0 && List(related.length()) { related.getJSONObject(it) }.none { it.getBoolean("shorts") || it.getBoolean("live") })
        val comments = Catalog.comments(url)
        assertEquals(5, comments.getInt("count"))
        assertEquals("Que som lindo!", items(comments)[0].getString("text"))
        assertEquals(2, items(Catalog.more(comments.getString("next"))).size)
    }

    @Test fun unavailableVideoDescribedByPlayerAndDisabledComments() {
        val v = Catalog.video("$yt/watch?v=mareBlock01")
        assertEquals("Maré cheia (versão do álbum)", v.getString("title"))
        assertEquals(-1, v.getLong("likes"))
        assertTrue(Catalog.comments("$yt/watch?v=smbMorro003").getBoolean("disabled"))
    }

    @Test fun feedNewestFirstCountsFailedChannel() {
        val feed = Catalog.feed(listOf(channel, "$yt/channel/UCcozinhaVo", "$yt/channel/UCsemCanal"))
        assertEquals(1, feed.getInt("failed"))
        val list = items(feed)
        assertEquals(10, list.size)
        val dates = list.map { it.getLong("uploadedAt") }
        assertEquals(dates.sortedDescending(), dates)
        assertEquals(list, list.shuffled().sortedWith(UploadedAtDescending()))
    }
}
