// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;

/**
 * A service holding a {@link MediaSession} that controllers bind to. Binding hands out the session's
 * binder; after each change of the session's player the service asks its notification provider for
 * the notification and posts it in the foreground (and drops it when the queue is empty).
 */
public abstract class MediaSessionService extends Service {
    /** The action controllers bind with. */
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";
    static final String ACTION_COMMAND = "androidx.media3.session.COMMAND";
    static final String EXTRA_COMMAND = "command";

    private MediaNotification.Provider mediaNotificationProvider;
    private MediaSession session;
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player) {
            updateNotification();
        }
    };

    /** What a controller in this process gets from binding: the session itself. */
    static final class SessionBinder extends Binder {
        final MediaSession session;

        SessionBinder(MediaSession session) {
            this.session = session;
        }
    }

    /** The session for a connecting controller, or null to refuse it. */
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public final void setMediaNotificationProvider(MediaNotification.Provider mediaNotificationProvider) {
        this.mediaNotificationProvider = mediaNotificationProvider;
    }

    @Override
    public IBinder onBind(Intent intent) {
        MediaSession s = onGetSession(new MediaSession.ControllerInfo());
        if (s == null) {
            return null;
        }
        if (s != session) {
            if (session != null) {
                session.getPlayer().removeListener(listener);
            }
            session = s;
            s.getPlayer().addListener(listener);
        }
        return new SessionBinder(s);
    }

    /** Runs the player commands sent by the notification's media actions. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_COMMAND.equals(intent.getAction()) && session != null) {
            Player player = session.getPlayer();
            int command = intent.getIntExtra(EXTRA_COMMAND, 0);
            if (command == Player.COMMAND_PLAY_PAUSE && player.getPlayWhenReady()) {
                player.pause();
            } else if (command == Player.COMMAND_PLAY_PAUSE) {
                player.prepare();
                player.play();
            } else if (command == Player.COMMAND_SEEK_TO_NEXT) {
                player.seekToNextMediaItem();
            }
        }
        return START_NOT_STICKY;
    }

    private void updateNotification() {
        if (mediaNotificationProvider == null) {
            return;
        }
        if (session.getPlayer().getMediaItemCount() == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }
        MediaNotification n = mediaNotificationProvider.createNotification(session, ImmutableList.of(),
                this::createMediaAction, new MediaNotification.Provider.Callback() {
                });
        startForeground(n.notificationId, n.notification);
    }

    private NotificationCompat.Action createMediaAction(MediaSession mediaSession,
                                                        androidx.core.graphics.drawable.IconCompat icon,
                                                        CharSequence title, int command) {
        Intent intent = new Intent(this, getClass()).setAction(ACTION_COMMAND).putExtra(EXTRA_COMMAND, command);
        return new NotificationCompat.Action(icon, title, PendingIntent.getService(this, command, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
