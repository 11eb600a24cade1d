package app.lanvaro.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.web.WebServices

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    @Before fun up() = WebServices.start()

    @Test fun exactMatchAfterCleaningTitleAndArtist() {
        assertEquals(101, Catalog.lyrics("Aguas Claras (Official Video)", "Lia Mar - Topic").getInt("id"))
    }

    @Test fun searchAfterExactMissThenNotFoundText() {
        assertEquals(102, Catalog.lyrics("Claras Vivo", "Lia").getInt("id"))
        assertEquals("Letra não encontrada para esta faixa.", Catalog.lyrics("Sol Nascente", "Lia Mar").getString("plainLyrics"))
    }

    @Test fun serviceErrorOtherThan404Throws() {
        assertThrows(IllegalStateException::class.java) { Catalog.lyrics("[Lyric Video]", "Lia Mar") }
    }
}
