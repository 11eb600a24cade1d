// Stand-in for androidx.core (not the real library): only the members this project calls.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/** Notification helpers that hand on to the framework's {@link Notification.Builder}. */
public class NotificationCompat {
    public static final String CATEGORY_TRANSPORT = Notification.CATEGORY_TRANSPORT;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    private NotificationCompat() {
    }

    /** Builds a framework notification; every setter is passed straight to the framework builder. */
    public static class Builder {
        private final Context context;
        private final Notification.Builder framework;
        private Style style;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.framework = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            framework.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            framework.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            framework.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            framework.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            framework.setDeleteIntent(intent);
            return this;
        }

        public Builder setCategory(String category) {
            framework.setCategory(category);
            return this;
        }

        public Builder setVisibility(int visibility) {
            framework.setVisibility(visibility);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            framework.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            framework.setShowWhen(show);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            framework.setOngoing(ongoing);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            return addAction(new Action(IconCompat.createWithResource(context, icon), title, intent));
        }

        public Builder addAction(Action action) {
            framework.addAction(new Notification.Action.Builder(
                    action.icon == null ? null : action.icon.toIcon(), action.title, action.actionIntent).build());
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        /** The extras of the notification being built; changes here end up in the built notification. */
        public Bundle getExtras() {
            return framework.getExtras();
        }

        public Notification build() {
            if (style != null) {
                style.applyTo(framework);
            }
            return framework.build();
        }
    }

    /** A notification action: icon, title and the intent it fires. */
    public static class Action {
        private final IconCompat icon;
        private final CharSequence title;
        private final PendingIntent actionIntent;

        public Action(IconCompat icon, CharSequence title, PendingIntent intent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = intent;
        }
    }

    /** A notification style; subclasses put their framework style on the builder. */
    public abstract static class Style {
        /** Applies this style to the framework builder when the notification is built. */
        protected abstract void applyTo(Notification.Builder builder);
    }
}
