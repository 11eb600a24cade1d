// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/** Shares a {@link Player} with controllers (other apps, the notification, this app's UI). */
public final class MediaSession {
    private final Player player;
    final Callback callback;
    private final PendingIntent sessionActivity;

    private MediaSession(Player player, Callback callback, PendingIntent sessionActivity) {
        this.player = player;
        this.callback = callback;
        this.sessionActivity = sessionActivity;
    }

    public Player getPlayer() {
        return player;
    }

    /** The activity to open for this session, or null. */
    public PendingIntent getSessionActivity() {
        return sessionActivity;
    }

    /** Releases the session; the player is not released. Controllers in this process hold no resources of it. */
    public void release() {
    }

    /** A controller connected to a session. */
    public static final class ControllerInfo {
        ControllerInfo() {
        }
    }

    /** Answers the requests of controllers. */
    public interface Callback {
        /** Turns items that a controller adds into playable items; by default they are taken as they are. */
        default ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession, ControllerInfo controller,
                                                                  List<MediaItem> mediaItems) {
            return Futures.immediateFuture(mediaItems);
        }
    }

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() {
        };
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) {
            this.player = player;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setSessionActivity(PendingIntent activity) {
            this.sessionActivity = activity;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(player, callback, sessionActivity);
        }
    }
}
