// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.app.Notification;

import androidx.core.app.NotificationCompat;

/** Notification styles for media sessions. */
public final class MediaStyleNotificationHelper {
    private MediaStyleNotificationHelper() {
    }

    /**
     * Puts the framework's {@link Notification.MediaStyle} on the notification, with the chosen
     * actions in the compact view. The session token is left out.
     */
    public static class MediaStyle extends NotificationCompat.Style {
        private int[] compactViewActions;

        public MediaStyle(MediaSession session) {
        }

        /** Indices (into the notification's actions) shown in the compact view. */
        public MediaStyle setShowActionsInCompactView(int... actions) {
            this.compactViewActions = actions.clone();
            return this;
        }

        @Override
        protected void applyTo(Notification.Builder builder) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            if (compactViewActions != null) {
                style.setShowActionsInCompactView(compactViewActions);
            }
            builder.setStyle(style);
        }
    }
}
