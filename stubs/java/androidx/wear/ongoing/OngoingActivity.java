// Stand-in for androidx.wear.ongoing (not the real library): only the members this project calls.
package androidx.wear.ongoing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/** An ongoing activity tied to a notification; {@link #apply} marks that notification's extras. */
public final class OngoingActivity {
    private static final String EXTRA_ONGOING_ACTIVITY = "ongoing_activity";
    private static final String EXTRA_NOTIFICATION_ID = "ongoing_activity_notification_id";
    private static final String EXTRA_STATUS = "ongoing_activity_status";
    private static final String EXTRA_CATEGORY = "ongoing_activity_category";
    private static final String EXTRA_STATIC_ICON = "ongoing_activity_static_icon";
    private static final String EXTRA_ANIMATED_ICON = "ongoing_activity_animated_icon";
    private static final String EXTRA_TOUCH_INTENT = "ongoing_activity_touch_intent";

    private final int notificationId;
    private final NotificationCompat.Builder notificationBuilder;
    private final int staticIcon;
    private final int animatedIcon;
    private final PendingIntent touchIntent;
    private final Status status;
    private final String category;

    private OngoingActivity(Builder b) {
        this.notificationId = b.notificationId;
        this.notificationBuilder = b.notificationBuilder;
        this.staticIcon = b.staticIcon;
        this.animatedIcon = b.animatedIcon;
        this.touchIntent = b.touchIntent;
        this.status = b.status;
        this.category = b.category;
    }

    /** Puts this ongoing activity into the notification builder's extras; call before building it. */
    public void apply(Context context) {
        Bundle extras = notificationBuilder.getExtras();
        extras.putBoolean(EXTRA_ONGOING_ACTIVITY, true);
        extras.putInt(EXTRA_NOTIFICATION_ID, notificationId);
        extras.putInt(EXTRA_STATIC_ICON, staticIcon);
        extras.putInt(EXTRA_ANIMATED_ICON, animatedIcon);
        if (status != null) {
            extras.putString(EXTRA_STATUS, status.text());
        }
        if (category != null) {
            extras.putString(EXTRA_CATEGORY, category);
        }
        if (touchIntent != null) {
            extras.putParcelable(EXTRA_TOUCH_INTENT, touchIntent);
        }
    }

    public static final class Builder {
        private final int notificationId;
        private final NotificationCompat.Builder notificationBuilder;
        private int staticIcon;
        private int animatedIcon;
        private PendingIntent touchIntent;
        private Status status;
        private String category;

        public Builder(Context context, int notificationId, NotificationCompat.Builder notificationBuilder) {
            this.notificationId = notificationId;
            this.notificationBuilder = notificationBuilder;
        }

        public Builder setStaticIcon(int drawable) {
            this.staticIcon = drawable;
            return this;
        }

        public Builder setAnimatedIcon(int drawable) {
            this.animatedIcon = drawable;
            return this;
        }

        public Builder setTouchIntent(PendingIntent touchIntent) {
            this.touchIntent = touchIntent;
            return this;
        }

        public Builder setStatus(Status status) {
            this.status = status;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * Unlike the library, which takes a missing icon, touch intent or status from the
         * notification's small icon, content intent and text, and throws when the icon or touch
         * intent is still missing, this build checks nothing: unset icons stay 0 and the rest stay
         * null.
         */
        public OngoingActivity build() {
            return new OngoingActivity(this);
        }
    }
}
