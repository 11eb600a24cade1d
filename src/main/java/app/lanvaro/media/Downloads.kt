/*
 * Keeps download jobs as JSONObjects in one lock-guarded map, writes them to index.json after most
 * changes, and runs them one at a time. Public calls add, cancel, retry or delete jobs and then
 * notify listeners outside the lock. nextQueued claims a job by marking it running. run then
 * resolves the URL through NewPipe, fetches the cover and the chosen streams in ranged chunks with
 * fetch, merges separate video and audio with mux, and records the result through update. The
 * current pair links the id of the running job to the flag that fetch polls, so cancel and remove
 * can stop it.
 */
package app.lanvaro.media

import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * Local download queue & storage. Files live in app scoped external storage as
 * `<Artist> - <Title>.<ext>` next to a `<id>.jpg` cover, with a JSON index of all jobs
 * (survives process death; jobs that were `running` re-queue on load).
 */
object Downloads {
    /**
     * These values are stored under "state". nextQueued only takes QUEUED jobs. enqueue treats
     * QUEUED, RUNNING and DONE jobs as already present.
     */
    const val QUEUED = "queued"
    const val RUNNING = "running"
    const val DONE = "done"
    const val FAILED = "failed"
    const val CANCELED = "canceled"

    /**
     * Guards jobs, loaded and listeners. ensureLoaded and persist expect the caller to hold it
     * already.
     */
    private val lock = Any()
    /**
     * Insertion order matters: nextQueued takes the first queued entry, so jobs run in load or
     * enqueue order, while list sorts them newest first.
     */
    private val jobs = LinkedHashMap<String, JSONObject>()
    /**
     * Set after the first attempt even when reading fails, so a missing or unreadable index is
     * read only once and the map starts empty.
     */
    private var loaded = false
    private val listeners = LinkedHashSet<() -> Unit>()
    /**
     * Volatile because run sets it without taking lock, while cancel and remove read it under lock
     * from other threads.
     */
    @Volatile private var current: Pair<String, AtomicBoolean>? = null

    /**
     * The read timeout bounds each stalled read inside one range request, not a whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Falls back to internal storage when getExternalFilesDir returns null. mkdirs runs on every
     * call, so the folder exists before any write.
     */
    fun directory(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads").also { it.mkdirs() }

    private fun index(context: Context) = File(directory(context), "index.json")

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        // Any exception, such as no file, bad JSON or an entry without an id, stops reading.
        // Entries parsed before it stay in the map.
        runCatching {
            val arr = JSONArray(index(context).readText())
            for (i in 0 until arr.length()) {
                val job = arr.getJSONObject(i)
                if (job.optString("state") == RUNNING) {
                    job.put("state", QUEUED).put("progress", 0.0)
                }
                jobs[job.getString("id")] = job
            }
        }
        loaded = true
    }

    private fun persist(context: Context) {
        // Writes a temp file and renames it over the index, so the index holds either the old list
        // or the complete new one. If the rename fails, it writes the index directly.
        val arr = JSONArray(jobs.values.toList())
        val tmp = File(directory(context), "index.json.tmp")
        tmp.writeText(arr.toString())
        if (!tmp.renameTo(index(context))) {
            index(context).writeText(arr.toString())
        }
    }

    fun addListener(listener: () -> Unit) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(lock) { listeners.remove(listener) }
    }

    private fun changed() {
        // Listeners are copied under the lock and called outside it, so a listener can call back
        // into Downloads. Each listener's exception is swallowed, so the others still run.
        val snapshot = synchronized(lock) { listeners.toList() }
        snapshot.forEach { runCatching { it() } }
    }

    fun enqueue(
        context: Context,
        url: String,
        title: String,
        artist: String,
        cover: String,
        video: Boolean,
        maxHeight: Int,
    ): String {
        val id = synchronized(lock) {
            ensureLoaded(context)
            // Dedupe: same URL + kind already queued/running/done.
            jobs.values.firstOrNull {
                // FAILED and CANCELED jobs with the same URL do not block a new job with a fresh
                // id. On a duplicate, the lambda returns early with no persist, but changed and
                // start still run.
                it.optString("url") == url &&
                    it.optBoolean("video") == video &&
                    it.optString("state") in setOf(QUEUED, RUNNING, DONE)
            }?.let { return@synchronized it.getString("id") }

            // The created timestamp drives list's newest-first order.
            val id = UUID.randomUUID().toString()
            jobs[id] = JSONObject()
                .put("id", id)
                .put("url", url)
                .put("title", title)
                .put("artist", artist)
                .put("cover", cover)
                .put("video", video)
                .put("maxHeight", maxHeight)
                .put("state", QUEUED)
                .put("progress", 0.0)
                .put("created", System.currentTimeMillis())
            persist(context)
            id
        }
        changed()
        start(context)
        return id
    }

    fun start(context: Context) {
        // Runs even when nothing is queued. Android expects a service started this way to call
        // startForeground soon after.
        context.startForegroundService(Intent(context, DownloadService::class.java))
    }

    fun list(context: Context): JSONArray = synchronized(lock) {
        ensureLoaded(context)
        // Each job is copied through a toString round trip, so callers cannot change the stored
        // entries.
        JSONArray(jobs.values.sortedByDescending { it.optLong("created") }.map { JSONObject(it.toString()) })
    }

    fun get(context: Context, id: String): JSONObject? = synchronized(lock) {
        ensureLoaded(context)
        jobs[id]?.let { JSONObject(it.toString()) }
    }

    fun cancel(context: Context, id: String) {
        synchronized(lock) {
            ensureLoaded(context)
            // A running job is only flagged here. It becomes CANCELED when run catches the
            // resulting exception. DONE and FAILED jobs are left as they are, but the index is
            // rewritten anyway.
            current?.takeIf { it.first == id }?.second?.set(true)
            jobs[id]?.takeIf { it.optString("state") == QUEUED }?.put("state", CANCELED)
            persist(context)
        }
        changed()
    }

    fun retry(context: Context, id: String) {
        synchronized(lock) {
            ensureLoaded(context)
            // Only FAILED or CANCELED jobs are reset, but the service is started in every case.
            jobs[id]?.takeIf { it.optString("state") in setOf(FAILED, CANCELED) }?.apply {
                put("state", QUEUED)
                put("progress", 0.0)
                remove("error")
            }
            persist(context)
        }
        changed()
        start(context)
    }

    fun remove(context: Context, id: String) {
        synchronized(lock) {
            ensureLoaded(context)
            // The running job is flagged before its entry is dropped. run's later update then
            // finds no entry and adds nothing back.
            current?.takeIf { it.first == id }?.second?.set(true)
            jobs.remove(id)?.let { job ->
                job.optString("file").takeIf { it.isNotBlank() }?.let { File(it).delete() }
                job.optString("coverFile").takeIf { it.isNotBlank() }?.let { File(it).delete() }
            }
            persist(context)
        }
        changed()
    }

    internal fun hasQueued(context: Context): Boolean = synchronized(lock) {
        ensureLoaded(context)
        jobs.values.any { it.optString("state") == QUEUED }
    }

    internal fun nextQueued(context: Context): JSONObject? = synchronized(lock) {
        ensureLoaded(context)
        // The job is marked RUNNING under the same lock that found it, so two callers cannot claim
        // the same job.
        jobs.values.firstOrNull { it.optString("state") == QUEUED }?.also {
            it.put("state", RUNNING)
            persist(context)
        }
    }

    /**
     * save=false is used for frequent progress and resolution writes. Those values reach disk with
     * the next persisting change.
     */
    private fun update(context: Context, id: String, save: Boolean = true, block: JSONObject.() -> Unit) {
        synchronized(lock) { jobs[id]?.block(); if (save) persist(context) }
        changed()
    }

    /**
     * Runs one job to completion and records the outcome (done, failed or canceled)
     * in the index.
     */
    internal fun run(context: Context, job: JSONObject, onProgress: (Double) -> Unit) {
        val id = job.getString("id")
        val cancelled = AtomicBoolean(false)
        // current is overwritten on each run, so only the latest job can be cancelled through it.
        current = id to cancelled
        // Files listed here are deleted in finally. The output file is added while it is being
        // written and removed once complete, so failed or cancelled downloads leave no partial
        // file.
        val temps = mutableListOf<File>()
        try {
            // Catalog's init sets NewPipe up; after a restart a download can come before any other call.
            Catalog
            val info = StreamInfo.getInfo(ServiceList.YouTube, job.getString("url"))
            val dir = directory(context)
            val artistName = Catalog.artistName(info.uploaderName)
            // Falls back to the id when the sanitized name is blank.
            val base = safeName("$artistName - ${info.name}").ifBlank { id }
            // A cover failure does not fail the job, and a partial cover is deleted. A cancel
            // during the cover fetch is swallowed here, and the next stream fetch throws at its
            // first check.
            val coverFile = File(dir, "$id.jpg").also { cover ->
                runCatching {
                    info.thumbnails.maxByOrNull { it.width }?.url?.let { fetch(it, cover, cancelled) { _, _ -> } }
                }.onFailure { cover.delete() }
            }

            // Resolved before the mode is checked because both modes need audio: as the output
            // file, or as the mux input.
            val audio = best(info.audioStreams)
                ?: throw IOException("Áudio indisponível para este conteúdo")
            val video = job.optBoolean("video")

            val output: File
            if (video) {
                // Defaults to 1080 when the value is missing, with a floor of 144, so a stored 0
                // still allows 144p.
                val maxHeight = job.optInt("maxHeight", 1080).coerceAtLeast(144)
                val stream = info.videoOnlyStreams
                    .filter { it.isUrl && it.format == MediaFormat.MPEG_4 && it.height in 1..maxHeight }
                    .maxWithOrNull(compareBy({ it.height }, { it.fps }, { it.bitrate }))
                output = uniqueFile(dir, base, "mp4")
                temps += output
                val height: Int
                if (stream != null && audio.format == MediaFormat.M4A) {
                    val videoPart = File(dir, "$id.video.part").also { temps += it }
                    val audioPart = File(dir, "$id.audio.part").also { temps += it }
                    height = stream.height
                    // When neither length is known, audio is assumed to be as large as the video.
                    // With 8 MB of video and 4 MB done, progress is 4/16=0.25. In the audio phase,
                    // 2 MB done gives (8+2)/16=0.625.
                    val approxTotal = (stream.itagItem?.contentLength ?: 0L) + (audio.itagItem?.contentLength ?: 0L)
                    var videoBytes = 0L
                    fetch(stream.content, videoPart, cancelled) { done, total ->
                        videoBytes = done
                        onProgress(ratio(done, if (approxTotal > 0) approxTotal else 2 * total))
                    }
                    fetch(audio.content, audioPart, cancelled) { done, total ->
                        val denom = if (approxTotal > 0) approxTotal else 2 * videoBytes
                        onProgress(ratio(videoBytes + done, denom))
                    }
                    // Runs only after both parts are complete. The parts are deleted in finally.
                    mux(videoPart, audioPart, output)
                } else {
                    // No mp4 video-only stream usable with m4a audio: fall back to a progressive mp4, the
                    // tallest within maxHeight, else the shortest.
                    val progressive = info.videoStreams
                        .filter { it.isUrl && !it.isVideoOnly && it.format == MediaFormat.MPEG_4 }
                        .maxByOrNull { if (it.height <= maxHeight) it.height else -it.height }
                        ?: throw IOException("Vídeo indisponível para download")
                    height = progressive.height
                    fetch(progressive.content, output, cancelled) { done, total -> onProgress(ratio(done, total)) }
                }
                // Taking the finished file out of temps keeps finally from deleting it.
                temps.remove(output)
                // Not saved here because the DONE update that follows persists it.
                update(context, id, save = false) { put("resolution", "${height}p") }
            } else {
                // M4A maps to "m4a". Other formats use their own suffix, or "webm" when the format
                // is null.
                val ext = if (audio.format == MediaFormat.M4A) "m4a" else audio.format?.suffix ?: "webm"
                output = uniqueFile(dir, base, ext)
                temps += output
                fetch(audio.content, output, cancelled) { done, total -> onProgress(ratio(done, total)) }
                temps.remove(output)
            }

            // title and artist are replaced with the values resolved from the stream info,
            // overriding those given to enqueue.
            update(context, id) {
                put("state", DONE)
                put("progress", 1.0)
                put("file", output.absolutePath)
                put("size", output.length())
                put("title", info.name)
                put("artist", artistName)
                put("duration", info.duration)
                if (coverFile.exists()) put("coverFile", coverFile.absolutePath)
                put("finished", System.currentTimeMillis())
            }
        } catch (e: Throwable) {
            // Cancellation is judged by the flag, not the exception type, so any error after a
            // cancel is recorded as CANCELED with no error text.
            val wasCancelled = cancelled.get()
            update(context, id) {
                put("state", if (wasCancelled) CANCELED else FAILED)
                if (!wasCancelled) put("error", e.localizedMessage ?: e.javaClass.simpleName)
            }
            if (!wasCancelled) Log.w("Lanvaro", "download $id failed", e)
        } finally {
            // Also runs on success, by which point the output has been removed from temps.
            temps.forEach { it.delete() }
            current = null
        }
    }

    internal fun reportProgress(context: Context, id: String, value: Double) {
        update(context, id, save = false) { put("progress", value) }
    }

    /**
     * Capped at 0.99 so only the DONE update shows 1.0. For example, 5 of 4 bytes gives 0.99, and
     * a total of zero or less gives 0.0.
     */
    private fun ratio(done: Long, total: Long) =
        if (total <= 0) 0.0 else (done.toDouble() / total).coerceIn(0.0, 0.99)

    /**
     * Prefers the M4A stream with the highest average bitrate, which the mux path and the m4a
     * extension need. Otherwise it takes the highest bitrate of any format, or null when no stream
     * has a URL.
     */
    private fun best(streams: List<AudioStream>) =
        streams.filter { it.isUrl }.let { usable ->
            usable.filter { it.format == MediaFormat.M4A }.maxByOrNull { it.averageBitrate }
                ?: usable.maxByOrNull { it.averageBitrate }
        }

    /**
     * Reserved path characters and control characters become spaces, whitespace runs collapse, and
     * the result is trimmed and cut to 120 characters. For example, "AC/DC: Live?" becomes "AC DC
     * Live".
     */
    private fun safeName(value: String): String =
        value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)

    /**
     * Checks existence only. If "Song.m4a" exists, the result is "Song (2).m4a", then "Song
     * (3).m4a".
     */
    private fun uniqueFile(dir: File, base: String, ext: String): File {
        var file = File(dir, "$base.$ext")
        var n = 2
        while (file.exists()) {
            file = File(dir, "$base ($n).$ext")
            n++
        }
        return file
    }

    /**
     * Ranged download that follows redirects, reports (done, total) and throws
     * on failure / cancellation.
     */
    private fun fetch(url: String, target: File, cancelled: AtomicBoolean, progress: (Long, Long) -> Unit) {
        val rangeSize = 10 * 1024 * 1024
        var start = 0L
        // -1 means the size is unknown until a response reveals it.
        var total = -1L
        BufferedOutputStream(FileOutputStream(target), 256 * 1024).use { out ->
            val buffer = ByteArray(64 * 1024)
            while (total < 0 || start < total) {
                if (cancelled.get()) throw IOException("Cancelado")
                // Before the size is known, ranges are 10 MiB wide. Once it is known, the last
                // range is clipped: for 25 MiB, the third request is bytes 20 MiB through 25
                // MiB-1.
                val end = if (total > 0) minOf(start + rangeSize, total) - 1 else start + rangeSize - 1
                val request = Request.Builder()
                    .url(url)
                    .header("Range", "bytes=$start-$end")
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36")
                    .build()
                http.newCall(request).execute().use { response ->
                    if (response.code == 416 && total < 0) {
                        total = start // exhausted: we already have everything
                        return@use
                    }
                    if (!response.isSuccessful) throw IOException("Falha no download (HTTP ${response.code})")
                    val body = response.body ?: throw IOException("Resposta vazia")
                    if (response.code == 200) {
                        // A 200 means the server ignored the Range header and sent the whole body.
                        // Long.MAX_VALUE marks an unknown length, which is corrected after the
                        // read.
                        total = body.contentLength().takeIf { it > 0 } ?: Long.MAX_VALUE
                    } else if (total < 0) {
                        // A header such as "bytes 0-1048575/5242880" gives 5242880. A non-numeric
                        // total gives Long.MAX_VALUE.
                        total = response.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: Long.MAX_VALUE
                    }
                    var partialRead = 0L
                    body.byteStream().use { input ->
                        while (true) {
                            if (cancelled.get()) throw IOException("Cancelado")
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            start += read
                            partialRead += read
                            // Reports cumulative bytes after each buffer. The total may be
                            // Long.MAX_VALUE while unknown.
                            progress(start, total)
                        }
                    }
                    if (response.code == 200 && total == Long.MAX_VALUE) total = start
                    // An empty body ends the loop, so an unknown size cannot cause endless
                    // requests.
                    if (partialRead == 0L) total = start // server sent nothing more
                }
            }
        }
    }

    private fun mux(video: File, audio: File, output: File) {
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val extractors = arrayOf(MediaExtractor(), MediaExtractor())
        try {
            extractors[0].setDataSource(video.absolutePath)
            extractors[1].setDataSource(audio.absolutePath)
            // Takes the first video track from the first file and the first audio track from the
            // second. first throws when none matches, which deletes the output below.
            val tracks = extractors.mapIndexed { index, extractor ->
                val prefix = if (index == 0) "video/" else "audio/"
                val track = (0 until extractor.trackCount)
                    .first { extractor.getTrackFormat(it).getString("mime")?.startsWith(prefix) == true }
                extractor.selectTrack(track)
                muxer.addTrack(extractor.getTrackFormat(track))
            }
            // Called only after both tracks are added, as MediaMuxer requires.
            muxer.start()
            // Each readSampleData call must fit a whole sample into this 4 MiB buffer.
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            val done = BooleanArray(extractors.size)
            while (!done.all { it }) {
                // Interleaves by writing from whichever unfinished extractor has the earlier
                // sample. With video at 33000 µs and audio at 21000 µs, audio goes first.
                val i = done.indices.filterNot { done[it] }.minByOrNull { extractors[it].sampleTime } ?: break
                val extractor = extractors[i]
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    done[i] = true
                    continue
                }
                // Sync samples are marked as key frames for the muxer.
                info.set(0, size, extractor.sampleTime, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(tracks[i], buffer, info)
                if (!extractor.advance()) done[i] = true
            }
            muxer.stop()
        } catch (e: Throwable) {
            // Removes the incomplete output before rethrowing, so run records the failure.
            output.delete()
            throw e
        } finally {
            extractors.forEach { it.release() }
            // Errors from release are ignored, so the original exception is the one that
            // propagates.
            runCatching { muxer.release() }
        }
    }
}
