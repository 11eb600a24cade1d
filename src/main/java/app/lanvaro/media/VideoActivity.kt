/*
 * Shows a PlayerView driven by a MediaController that is obtained asynchronously through
 * Playback.connect, and releases that connection when the activity is destroyed.
 */
package app.lanvaro.media

import android.app.Activity
import android.os.Bundle
import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.ListenableFuture

/** Muestra el reproductor conectado al servicio de reproducción. */
class VideoActivity : Activity() {
    private var connection: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = PlayerView(this)
        setContentView(view)
        // Until the callback runs, the view has no player. Once it runs, the controller is kept
        // and attached to the view.
        connection = Playback.connect(this) { mc ->
            controller = mc
            view.player = mc
        }
    }

    override fun onDestroy() {
        // releaseFuture cancels a pending connection or releases a controller that is already
        // connected.
        connection?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }
}
