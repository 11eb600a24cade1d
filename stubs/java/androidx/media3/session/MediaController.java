// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A {@link Player} that drives a {@link MediaSession} in a {@link MediaSessionService}. Not written
 * yet: {@link Builder#buildAsync} fails with {@link UnsupportedOperationException}, so no controller
 * exists, and every player call throws it too.
 */
public final class MediaController implements Player {

    private MediaController() {
    }

    /**
     * Releases the controller of a finished future, or cancels a pending one.
     */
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

        /** Connects to the session. Not written yet: the future fails. */
        public ListenableFuture<MediaController> buildAsync() {
            return Futures.immediateFailedFuture(
                    new UnsupportedOperationException("MediaController.Builder.buildAsync is not written yet"));
        }
    }

    private static UnsupportedOperationException notYet(String name) {
        return new UnsupportedOperationException("MediaController." + name + " is not written yet");
    }

    @Override
    public void addListener(Listener listener) {
        throw notYet("addListener");
    }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        throw notYet("setMediaItems");
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        throw notYet("addMediaItems");
    }

    @Override
    public void clearMediaItems() {
        throw notYet("clearMediaItems");
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        throw notYet("getMediaItemAt");
    }

    @Override
    public int getMediaItemCount() {
        throw notYet("getMediaItemCount");
    }

    @Override
    public int getCurrentMediaItemIndex() {
        throw notYet("getCurrentMediaItemIndex");
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        throw notYet("getCurrentMediaItem");
    }

    @Override
    public boolean hasNextMediaItem() {
        throw notYet("hasNextMediaItem");
    }

    @Override
    public void seekToNextMediaItem() {
        throw notYet("seekToNextMediaItem");
    }

    @Override
    public void prepare() {
        throw notYet("prepare");
    }

    @Override
    public void play() {
        throw notYet("play");
    }

    @Override
    public void pause() {
        throw notYet("pause");
    }

    @Override
    public void stop() {
        throw notYet("stop");
    }

    @Override
    public void release() {
        throw notYet("release");
    }

    @Override
    public boolean getPlayWhenReady() {
        throw notYet("getPlayWhenReady");
    }

    @Override
    public int getPlaybackState() {
        throw notYet("getPlaybackState");
    }

    @Override
    public boolean isPlaying() {
        throw notYet("isPlaying");
    }

    @Override
    public long getCurrentPosition() {
        throw notYet("getCurrentPosition");
    }

    @Override
    public long getBufferedPosition() {
        throw notYet("getBufferedPosition");
    }

    @Override
    public long getDuration() {
        throw notYet("getDuration");
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        throw notYet("getMediaMetadata");
    }

    @Override
    public PlaybackException getPlayerError() {
        throw notYet("getPlayerError");
    }
}
