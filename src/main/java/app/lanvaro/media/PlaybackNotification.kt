/*
 * Builds the media notification for the playback session each time Media3 requests one. It reads
 * the player's metadata and state, makes sure the low-importance channel exists, and adds
 * play/pause, an optional next action and a stop action that sends ACTION_STOP to PlaybackService.
 * The same stop intent is also the delete intent, so swiping the notification away stops playback.
 * On a watch, while playing, the builder is wrapped as a Wear ongoing activity before it is built,
 * sharing NOTIFICATION_ID.
 */
package app.lanvaro.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.ongoing.Status

import com.google.common.collect.ImmutableList

/**
 * Notificação de mídia da reprodução contínua, com as ações Tocar/Pausar, Próxima e Parar. Em
 * Wear OS com reprodução ativa, a notificação vira uma atividade em andamento.
 */
class PlaybackNotification(private val context: Context) : MediaNotification.Provider {

    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Checked once at construction; it decides whether the Wear ongoing-activity path below runs.
     */
    private val watch = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)

    override fun createNotification(
        mediaSession: MediaSession,
        customLayout: ImmutableList<CommandButton>,
        actionFactory: MediaNotification.ActionFactory,
        onNotificationChangedCallback: MediaNotification.Provider.Callback
    ): MediaNotification {
        ensureChannel()
        val player = mediaSession.player
        // A null or blank title falls back to "Lanvaro", so the content title is never blank.
        val title = player.mediaMetadata.title?.toString().orEmpty().ifBlank { "Lanvaro" }
        val artist = player.mediaMetadata.artist?.toString().orEmpty()
        // Buffering counts as playing: only playWhenReady being false, or the ENDED or IDLE state,
        // makes this false, which also lets the notification be dismissed.
        val playing = player.playWhenReady && player.playbackState != Player.STATE_ENDED &&
            player.playbackState != Player.STATE_IDLE
        val open = mediaSession.sessionActivity

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_lanvaro_notification)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(open)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            // Não pode ser dispensada enquanto toca; ao ser dispensada, o deleteIntent para tudo.
            .setOngoing(playing)
            .setDeleteIntent(stopIntent())

        // Índice da ação Parar na lista de ações.
        var stopIndex = 1
        // Play/pause is always action 0; its icon and label follow playing, and the command
        // toggles whichever state the player is in.
        builder.addAction(actionFactory.createMediaAction(
            mediaSession, IconCompat.createWithResource(context,
                if (playing) R.drawable.ic_ut_pause else R.drawable.ic_ut_play),
            if (playing) "Pausar" else "Tocar", Player.COMMAND_PLAY_PAUSE))
        if (player.hasNextMediaItem()) {
            builder.addAction(actionFactory.createMediaAction(
                mediaSession, IconCompat.createWithResource(context, R.drawable.ic_ut_next),
                "Próxima", Player.COMMAND_SEEK_TO_NEXT))
            // Example: with a next item the actions are [Pausar, Próxima, Parar], so Parar sits at
            // index 2; without one they are [Tocar or Pausar, Parar] and it stays at 1.
            stopIndex = 2
        }
        // A plain service intent rather than a session command, so PlaybackService.onStartCommand
        // receives ACTION_STOP and runs stopAll.
        builder.addAction(R.drawable.ic_ut_stop, "Parar", stopIntent())

        // Visão compacta: Tocar/Pausar e Parar.
        builder.setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession)
            .setShowActionsInCompactView(0, stopIndex))

        // Wear OS: mantém como atividade em andamento enquanto reproduz, com o título como status.
        if (watch && playing) {
            val status = Status.Builder()
                .addTemplate("#title#")
                .addPart("title", Status.TextPart(title))
                .build()
            // Uses the same NOTIFICATION_ID as the returned MediaNotification, so the ongoing
            // activity attaches to this notification.
            val ongoing = OngoingActivity.Builder(context, NOTIFICATION_ID, builder)
                .setStaticIcon(R.drawable.ic_lanvaro_notification)
                .setAnimatedIcon(R.drawable.ic_lanvaro_notification)
                .apply { if (open != null) setTouchIntent(open) }
                .setStatus(status)
                .setCategory("transport")
                .build()
            // This applies the ongoing activity to builder, so it must run before builder.build()
            // below.
            ongoing.apply(context)
        }

        return MediaNotification(NOTIFICATION_ID, builder.build())
    }

    /**
     * Request code 1 and the same intent on every call, so with FLAG_UPDATE_CURRENT the delete
     * intent and the stop action resolve to the same PendingIntent.
     */
    private fun stopIntent(): PendingIntent = PendingIntent.getService(
        context, 1,
        Intent(context, PlaybackService::class.java).setAction(PlaybackService.ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun ensureChannel() {
        // Called on every notification rebuild; an existing channel keeps its settings and is left
        // untouched.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        // Low importance: the notification is shown without sound.
        val ch = NotificationChannel(CHANNEL, "Reprodução", NotificationManager.IMPORTANCE_LOW)
        ch.description = "Controles do que está tocando"
        ch.setShowBadge(false)
        manager.createNotificationChannel(ch)
    }

    /**
     * No custom commands are handled; returning false leaves them unconsumed.
     */
    override fun handleCustomCommand(session: MediaSession, action: String, extras: Bundle): Boolean = false

    companion object {
        const val CHANNEL = "lanvaro_playback"
        const val NOTIFICATION_ID = 1001
    }
}
