// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A {@link Player} that drives the {@link MediaSession} of a {@link MediaSessionService} in this
 * process, reached by binding to the service. Added items pass through the session's
 * {@link MediaSession.Callback#onAddMediaItems}; every other call goes to the session's player.
 */
public final class MediaController implements Player {
    private final Context context;
    private final ServiceConnection connection;
    private final MediaSession session;
    private final Player player;
    private final MediaSession.ControllerInfo info = new MediaSession.ControllerInfo();
    private final List<Listener> listeners = new ArrayList<>();

    private MediaController(Context context, ServiceConnection connection, MediaSession session) {
        this.context = context;
        this.connection = connection;
        this.session = session;
        this.player = session.getPlayer();
    }

    /** Releases the controller of a finished future, or cancels a pending one. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(false)) {
            return;
        }
        MediaController controller;
        try {
            controller = Futures.getDone(controllerFuture);
        } catch (ExecutionException | CancellationException e) {
            return;
        }
        controller.release();
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** Binds to the token's service; the future completes when the service hands over its session. */
        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof MediaSessionService.SessionBinder) {
                        future.set(new MediaController(context, this,
                                ((MediaSessionService.SessionBinder) binder).session));
                    } else {
                        onNullBinding(name);
                    }
                }

                @Override
                public void onNullBinding(ComponentName name) {
                    context.unbindService(this);
                    future.setException(new IOException("No session from " + token.serviceComponent));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.serviceComponent);
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                future.setException(new IOException("Cannot bind to " + token.serviceComponent));
            }
            future.addListener(() -> {
                if (future.isCancelled()) {
                    context.unbindService(connection);
                }
            }, Runnable::run);
            return future;
        }
    }

    /** Passes the items through the session's callback, then applies the result on the main thread. */
    private void add(List<MediaItem> mediaItems, Consumer<List<MediaItem>> then) {
        Handler main = new Handler(Looper.getMainLooper());
        // Items reach the player only when the callback's future completes, so count and index
        // reads lag until then; the library instead updates the controller's playlist at once.
        Futures.addCallback(session.callback.onAddMediaItems(session, info, mediaItems),
                new FutureCallback<List<MediaItem>>() {
                    @Override
                    public void onSuccess(List<MediaItem> items) {
                        then.accept(items);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.w("MediaController", "Items not added", t);
                    }
                }, r -> {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        r.run();
                    } else {
                        main.post(r);
                    }
                });
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
        player.addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        player.removeListener(listener);
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        add(mediaItems, items -> player.setMediaItems(items, startIndex, startPositionMs));
    }

    @Override public void addMediaItems(List<MediaItem> mediaItems) { add(mediaItems, player::addMediaItems); }
    @Override public void clearMediaItems() { player.clearMediaItems(); }
    @Override public MediaItem getMediaItemAt(int index) { return player.getMediaItemAt(index); }
    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }
    @Override public int getCurrentMediaItemIndex() { return player.getCurrentMediaItemIndex(); }
    @Override public MediaItem getCurrentMediaItem() { return player.getCurrentMediaItem(); }
    @Override public boolean hasNextMediaItem() { return player.hasNextMediaItem(); }
    @Override public void seekToNextMediaItem() { player.seekToNextMediaItem(); }
    @Override public void prepare() { player.prepare(); }
    @Override public void play() { player.play(); }
    @Override public void pause() { player.pause(); }
    @Override public void stop() { player.stop(); }

    /** Disconnects from the session; its player goes on. */
    @Override
    public void release() {
        // After release, calls still reach the player here, whereas a released controller of the
        // library ignores them.
        for (Listener l : listeners) {
            player.removeListener(l);
        }
        listeners.clear();
        context.unbindService(connection);
    }

    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getBufferedPosition() { return player.getBufferedPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public MediaMetadata getMediaMetadata() { return player.getMediaMetadata(); }
    @Override public PlaybackException getPlayerError() { return player.getPlayerError(); }
}
