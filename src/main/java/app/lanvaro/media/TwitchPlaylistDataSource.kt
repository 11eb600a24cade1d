/*
 * Serves twitch URIs from an in-memory string returned by Twitch.playlist, and hands any other
 * scheme straight to the wrapped fallback. The delegating flag set in open decides how read,
 * getUri and close behave, so open must come first and close resets the state for the next open.
 * Transfer events are reported to listeners only on the in-memory path.
 */
package app.lanvaro.media

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/** Resuelve twitch://<canal> a una playlist M3U8; los demás esquemas se delegan al fallback. */
internal class TwitchPlaylistDataSource(
    private val fallback: DataSource,
) : BaseDataSource(true) {
    private var delegating = false
    private var bytes: ByteArray? = null
    private var offset = 0
    private var left = 0
    private var uri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        if (dataSpec.uri.scheme != "twitch") {
            delegating = true
            return fallback.open(dataSpec)
        }
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        // The host is the channel, and q defaults to "360p". An IOException passes through
        // unchanged, and any other exception is wrapped as an IOException so the player treats it
        // as a load error.
        val json = try {
            Twitch.playlist(dataSpec.uri.host ?: "", dataSpec.uri.getQueryParameter("q") ?: "360p")
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw IOException(e.message ?: "Twitch indisponivel", e)
        }
        bytes = json.toByteArray()
        // The position is clamped to the buffer. For example, a 500-byte playlist opened at
        // position 600 gives offset 500 and left 0, so open returns 0 and the first read reports
        // end of input.
        offset = dataSpec.position.toInt().coerceIn(0, bytes!!.size)
        left = bytes!!.size - offset
        transferStarted(dataSpec)
        return left.toLong()
    }

    override fun read(buffer: ByteArray, off: Int, length: Int): Int {
        if (delegating) return fallback.read(buffer, off, length)
        // A zero-length request returns 0 before the end-of-input check, even when nothing is
        // left.
        if (length == 0) return 0
        if (left == 0) return C.RESULT_END_OF_INPUT
        val n = minOf(length, left)
        System.arraycopy(bytes!!, offset, buffer, off, n)
        offset += n
        left -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = if (delegating) fallback.uri else uri

    override fun close() {
        if (delegating) {
            delegating = false
            fallback.close()
            return
        }
        // transferEnded is paired only with an open that produced bytes on the twitch path.
        if (bytes != null) {
            bytes = null
            transferEnded()
        }
        uri = null
    }
}
