package app.lanvaro.media

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import standin.web.WebServices

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val yt = "https://www.youtube.com/watch?v="

    @Before fun up() {
        WebServices.start()
        anew()
    }

    /** Drops the in-memory jobs, as a new process starts. */
    private fun anew() {
        val c = Downloads::class.java
        c.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        (c.getDeclaredField("jobs").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun serve(id: String): JSONObject {
        val intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(service).isStoppedBySelf) return Downloads.get(app, id)!!
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun done(job: JSONObject): File {
        assertEquals(job.toString(), Downloads.DONE, job.getString("state"))
        assertTrue(File(job.getString("coverFile")).length() > 0)
        return File(job.getString("file")).also { assertEquals(it.length(), job.getLong("size")) }
    }

    @Test fun audioJobEndsDoneWithFileAndCover() {
        val job = serve(Downloads.enqueue(app, yt + "mareSong001", "", "", "", false, 0))
        val file = done(job)
        assertEquals("Banda Maré - Maré Alta.m4a", file.name)
        assertEquals(Uri.fromFile(file), Playback.offline(job).localConfiguration!!.uri)
    }

    @Test fun videoJobMuxesVideoOnlyWithM4a() {
        val id = Downloads.enqueue(app, yt + "smbMorro001", "", "", "", true, 720)
        val dir = Downloads.directory(app)
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("$dir/$id.video.part"), video, ByteArray(30) { 1 })
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("$dir/$id.audio.part"), audio, ByteArray(20) { 2 })
        val job = serve(id)
        val file = done(job)
        assertEquals("720p", job.getString("resolution"))
        assertEquals(50L, file.length())
        assertFalse(File(dir, "$id.video.part").exists() || File(dir, "$id.audio.part").exists())
    }

    @Test fun videoFallsBackToProgressive() {
        val job = serve(Downloads.enqueue(app, yt + "smbMorro001", "", "", "", true, 144))
        assertEquals(200000L, done(job).length())
        assertEquals("360p", job.getString("resolution"))
    }

    @Test fun indexWriteFailureStaysInTheService() {
        val id = Downloads.enqueue(app, yt + "mareSong001", "", "", "", false, 0)
        // The index can no longer be written, as on a full disk.
        val tmp = File(Downloads.directory(app), "index.json.tmp").apply { mkdir() }
        val escaped = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped += e }
        try {
            serve(id)
            Thread.sleep(200)
            assertEquals(emptyList<Throwable>(), escaped)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            tmp.delete()
        }
    }

    @Test fun cancelRetryRemove() {
        val id = Downloads.enqueue(app, yt + "mareSong001", "", "", "", false, 0)
        Downloads.cancel(app, id)
        assertEquals(Downloads.CANCELED, Downloads.get(app, id)!!.getString("state"))
        Downloads.retry(app, id)
        assertEquals(Downloads.QUEUED, Downloads.get(app, id)!!.getString("state"))
        val job = serve(id)
        val file = done(job)
        Downloads.remove(app, id)
        assertFalse(file.exists() || File(job.getString("coverFile")).exists())
        assertNull(Downloads.get(app, id))
        assertEquals(0, Downloads.list(app).length())
    }

    @Test fun runningJobIsQueuedAgainWhenIndexIsReadAnew() {
        val id = Downloads.enqueue(app, yt + "mareSong001", "", "", "", false, 0)
        assertEquals(id, Downloads.nextQueued(app)!!.getString("id"))
        anew()
        assertEquals(Downloads.QUEUED, Downloads.get(app, id)!!.getString("state"))
    }
}
