// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.common.collect.ImmutableList;

/** A notification to post for a session, with the id to post it under. */
public final class MediaNotification {
    public final int notificationId;
    public final Notification notification;

    public MediaNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }

    /** Makes notification actions that send player commands to a session. */
    public interface ActionFactory {
        /** An action that sends {@code command} (a {@code Player.COMMAND_*} value) to the session's player. */
        NotificationCompat.Action createMediaAction(MediaSession mediaSession, IconCompat icon,
                                                    CharSequence title, int command);
    }

    /** Makes the notification of a session. */
    public interface Provider {
        /** Lets a provider hand over a notification later. */
        interface Callback {
        }

        MediaNotification createNotification(MediaSession mediaSession, ImmutableList<CommandButton> customLayout,
                                             ActionFactory actionFactory, Callback onNotificationChangedCallback);

        /** Returns whether the provider handled the custom command {@code action}. */
        boolean handleCustomCommand(MediaSession session, String action, Bundle extras);
    }
}
