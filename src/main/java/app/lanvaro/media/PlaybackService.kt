package app.lanvaro.media

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.io.IOException

@UnstableApi
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pauses instead of stopping, so the queue survives the sleep timer. Clearing sleepAt marks
     * the timer as done.
     */
    private val sleep = Runnable {
        session?.player?.pause()
        sleepAt = 0L
    }
    // Encerra o serviço quando a reprodução ficou pausada ou terminada por IDLE_STOP_MS sem UI visível.
    private val idleStop = Runnable {
        val p = session?.player ?: return@Runnable
        // Conditions are checked again when the Runnable runs, because playback may have resumed
        // or UI become visible during the delay.
        if ((!p.playWhenReady || p.playbackState == Player.STATE_ENDED) && uiVisible <= 0) stopAll()
    }

    private fun scheduleIdleStop(p: Player) {
        // Every play or state change drops the pending check and reposts it, so the 5 minutes
        // count from the last change.
        main.removeCallbacks(idleStop)
        if (!p.playWhenReady || p.playbackState == Player.STATE_ENDED) {
            main.postDelayed(idleStop, IDLE_STOP_MS)
        }
    }

    internal fun stopAll() {
        main.removeCallbacks(idleStop)
        main.removeCallbacks(sleep)
        sleepAt = 0L
        // Stops and clears the queue before stopSelf, so nothing is left to resume.
        session?.player?.let { it.stop(); it.clearMediaItems() }
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Resolve URIs lanvaro:// para a URL real do stream. Erros viram IOException para o
        // tratamento de erro do player.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/131.0 Mobile Safari/537.36")
            .setAllowCrossProtocolRedirects(true)
        val resolvingFactory = ResolvingDataSource.Factory(DefaultDataSource.Factory(this, httpFactory)) { spec ->
            if (spec.uri.scheme != SCHEME) spec else try {
                val id = spec.uri.host.orEmpty()
                val url = when (spec.uri.path) {
                    "/audio"      -> Streams.video(id, spec.uri.getQueryParameter("s") == "1").second
                    "/video"      -> Streams.video(id, spec.uri.getQueryParameter("s") == "1").first
                    "/liveaudio"  -> Streams.live(id).second
                    "/livevideo"  -> Streams.live(id).first
                    else          -> Streams.audio(id)
                }
                spec.withUri(Uri.parse(url))
            } catch (e: IOException) {
                // An IOException is rethrown as is. Any other failure is wrapped so the player
                // reports it through onPlayerError.
                throw e
            } catch (e: Exception) {
                throw IOException(e.message ?: "Vídeo indisponível", e)
            }
        }
        val mediaSourceFactory = LanvaroSourceFactory(this) {
            TwitchPlaylistDataSource(resolvingFactory.createDataSource())
        }

        // Áudio independente da UI/Activity: MediaSession + notificação + áudio em segundo plano.
        // setHandleAudioBecomingNoisy → pausa ao desplugar fone / desconectar Bluetooth.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true // requestAudioFocus
        )
        player.setHandleAudioBecomingNoisy(true)
        // WAKE_MODE_NETWORK mantém a CPU e o Wi-Fi acordados durante a reprodução com a tela
        // apagada. Exige a permissão WAKE_LOCK declarada no manifesto.
        player.setWakeMode(C.WAKE_MODE_NETWORK)

        // Em erro: se foi HTTP 403 e Streams conseguiu renovar o item, religa o mesmo item; senão
        // esquece a URL em cache e pula para o próximo, até PO_FAIL_LIMIT falhas seguidas.
        val PO_FAIL_LIMIT = 15
        player.addListener(object : Player.Listener {
            private var failures = 0   // falhas seguidas sem voltar a tocar

            override fun onPlayerError(error: PlaybackException) {
                val failedId = player.currentMediaItem?.mediaId
                // Walks the whole cause chain, because the HTTP 403 can be nested below the
                // top-level error.
                val expired = generateSequence(error.cause) { it.cause }
                    .any { it is HttpDataSource.InvalidResponseCodeException && it.responseCode == 403 }
                if (failedId != null && expired && Streams.retrySlow(failedId)) {
                    // Re-preparing is posted to the main handler instead of running inside the
                    // error callback.
                    main.post { player.prepare(); player.play() }
                    return
                }
                if (failedId != null) Streams.forget(failedId)

                // Only consecutive failures count. After 15 in a row, the 16th stops auto-skipping
                // until something plays again and resets the counter.
                if (++failures > PO_FAIL_LIMIT) return
                // Pula para a próxima música; se era a última da fila, não faz nada.
                main.post {
                    if (player.hasNextMediaItem()) {
                        player.seekToNextMediaItem(); player.prepare(); player.play()
                    }
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) failures = 0   // tocou: limpa o contador
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { scheduleIdleStop(player) }
            override fun onPlaybackStateChanged(state: Int) { scheduleIdleStop(player) }
        })

        // Toque na notificação abre o app.
        val openPi = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val sessionBuilder = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Itens vindos de controladores podem chegar sem URI: usa requestMetadata.mediaUri,
                // a URI local ou lanvaro://<mediaId>.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>
                ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                    mediaItems.map { it.buildUpon().setUri(
                        it.requestMetadata.mediaUri ?: it.localConfiguration?.uri
                            ?: Uri.parse("lanvaro://${it.mediaId}")
                    ).build() }.toMutableList()
                )
            })
        if (openPi != null) sessionBuilder.setSessionActivity(openPi)
        session = sessionBuilder.build()

        setMediaNotificationProvider(PlaybackNotification(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handled before super, so a stop request never reaches the default start handling.
        // START_NOT_STICKY keeps the system from restarting the service.
        if (intent?.action == ACTION_STOP) {
            stopAll()
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Ao remover a tarefa dos recentes, encerra a reprodução e o serviço.
    override fun onTaskRemoved(rootIntent: Intent?) { stopAll() }

    override fun onDestroy() {
        main.removeCallbacks(sleep)
        main.removeCallbacks(idleStop)
        instance = null
        // The player is released before the session that wraps it.
        session?.player?.release()
        session?.release()
        session = null
        super.onDestroy()
    }

    internal fun setSleep(minutes: Int) {
        main.removeCallbacks(sleep)
        // Zero or negative minutes cancels the timer and resets sleepAt to 0. For example, 30
        // minutes posts the pause 1,800,000 ms from now.
        sleepAt = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        if (minutes > 0) main.postDelayed(sleep, minutes * 60_000L)
    }

    companion object {
        const val SCHEME = "lanvaro"
        /** Tempo pausado/parado sem UI visível antes de encerrar o serviço. */
        private const val IDLE_STOP_MS = 5 * 60_000L
        const val ACTION_STOP = "app.lanvaro.media.STOP"

        // Instância viva do serviço; limpa em onDestroy.
        @Volatile
        private var instance: PlaybackService? = null

        // Agenda a pausa automática no serviço vivo, pela thread principal.
        fun sleepTimer(minutes: Int) {
            // Posts to the main thread so setSleep runs on the same thread as the timer Runnables.
            // Nothing happens if no service is alive.
            Handler(Looper.getMainLooper()).post { instance?.setSleep(minutes) }
        }

        // Counts visible UI. While 0, service can stop on long-term pause.
        @Volatile private var uiVisible = 0
        fun uiStarted() { uiVisible++ }
        /**
         * Clamped at 0, so an extra stop call can't make the count negative and block idle
         * stopping.
         */
        fun uiStopped() {
            uiVisible = (uiVisible - 1).coerceAtLeast(0)
            // An idle check skipped while the UI was visible counts again from now.
            if (uiVisible == 0) instance?.let { s -> s.session?.player?.let(s::scheduleIdleStop) }
        }

        /**
         * Parada completa: para o player, limpa a fila e encerra o serviço, como o botão Parar da
         * notificação. Só age se o serviço estiver rodando.
         */
        fun stop(context: Context) {
            // Does nothing when the service isn't running, so a stop request never starts the
            // service.
            if (instance == null) return
            context.startService(
                Intent(context, PlaybackService::class.java).setAction(ACTION_STOP)
            )
        }

        /**
         * Wall-clock time of the pending sleep pause, or 0 when no timer is set. It is readable
         * from any thread.
         */
        @Volatile
        var sleepAt = 0L
            private set
    }
}
