// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A player without decoding: preparing an item loads its media source (opening and reading its data
 * sources) on a loader thread; the result comes back to the main looper, where every call and every
 * listener callback happens. The position advances with the clock while playing; at the end of an
 * item of known duration the next one is prepared.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final MediaSource.Factory mediaSourceFactory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "player-loader");
        t.setDaemon(true);
        return t;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<MediaItem> items = new ArrayList<>();
    private final Runnable itemEnded = this::onItemEnded;
    private int index;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private PlaybackException error;
    /** Bumped on each load and on stop, so the result of an older load is dropped. */
    private int loadId;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    /** Clock time at which {@link #positionMs} was taken, while playing. */
    private long playingSince;
    private boolean wasPlaying;

    ExoPlayerImpl(MediaSource.Factory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
    }

    // No sound is made here, so audio focus, noisy-audio handling and wake locks have nothing to act on.
    @Override public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { }
    @Override public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) { }
    @Override public void setWakeMode(int wakeMode) { }
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items.clear();
        items.addAll(mediaItems);
        moveTo(Math.max(0, Math.min(startIndex, items.size() - 1)), startPositionMs);
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        items.addAll(mediaItems);
        changed();
    }

    @Override
    public void clearMediaItems() {
        items.clear();
        moveTo(0, 0);
    }

    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public int getCurrentMediaItemIndex() { return index; }
    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }
    @Override public boolean hasNextMediaItem() { return index + 1 < items.size(); }

    @Override
    public void seekToNextMediaItem() {
        if (hasNextMediaItem()) {
            moveTo(index + 1, 0);
        }
    }

    /** Makes item {@code i} current at {@code position}; a prepared player loads it at once. */
    private void moveTo(int i, long position) {
        index = i;
        positionMs = position;
        playingSince = SystemClock.elapsedRealtime();
        durationMs = C.TIME_UNSET;
        if (state == STATE_IDLE) {
            loadId++;
            changed();
        } else {
            load();
        }
    }

    @Override
    public void prepare() {
        if (state != STATE_IDLE) {
            return;
        }
        error = null;
        load();
    }

    /** Loads the current item off the main thread; ENDED when there is none. */
    private void load() {
        int id = ++loadId;
        MediaItem item = getCurrentMediaItem();
        if (item == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        MediaSource source;
        try {
            source = mediaSourceFactory.createMediaSource(item);
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        loader.execute(() -> {
            try {
                long duration = source.load();
                main.post(() -> {
                    if (id == loadId) {
                        durationMs = duration;
                        setState(STATE_READY);
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (id == loadId) {
                        fail(e);
                    }
                });
            }
        });
    }

    private void fail(Exception e) {
        int code = e instanceof HttpDataSource.InvalidResponseCodeException
                ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                : e instanceof java.io.IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                : PlaybackException.ERROR_CODE_UNSPECIFIED;
        error = new PlaybackException(e.getMessage() != null ? e.getMessage() : "Source error", e, code);
        PlaybackException reported = error;
        for (Listener l : listeners) {
            l.onPlayerError(reported);
        }
        setState(STATE_IDLE);
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }

    private void setPlayWhenReady(boolean value) {
        if (playWhenReady == value) {
            return;
        }
        positionMs = getCurrentPosition();
        playingSince = SystemClock.elapsedRealtime();
        playWhenReady = value;
        for (Listener l : listeners) {
            l.onPlayWhenReadyChanged(value, 1);
        }
        changed();
    }

    @Override
    public void stop() {
        loadId++;
        error = null;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        loader.shutdownNow();
    }

    private void setState(int value) {
        if (state == value) {
            changed();
            return;
        }
        positionMs = getCurrentPosition();
        playingSince = SystemClock.elapsedRealtime();
        state = value;
        for (Listener l : listeners) {
            l.onPlaybackStateChanged(value);
        }
        changed();
    }

    /** Reports isPlaying when it flips, reschedules the end of the item, then tells everyone something changed. */
    private void changed() {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            wasPlaying = playing;
            for (Listener l : listeners) {
                l.onIsPlayingChanged(playing);
            }
        }
        main.removeCallbacks(itemEnded);
        if (playing && durationMs != C.TIME_UNSET) {
            main.postDelayed(itemEnded, Math.max(0, durationMs - getCurrentPosition()));
        }
        for (Listener l : listeners) {
            l.onEvents(this);
        }
    }

    private void onItemEnded() {
        positionMs = durationMs;
        if (hasNextMediaItem()) {
            moveTo(index + 1, 0);
        } else {
            setState(STATE_ENDED);
        }
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public int getPlaybackState() { return state; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override
    public long getCurrentPosition() {
        long p = positionMs + (isPlaying() ? SystemClock.elapsedRealtime() - playingSince : 0);
        return durationMs == C.TIME_UNSET ? p : Math.min(p, durationMs);
    }

    /** Every source is read whole when it loads, so a loaded item is buffered to its end. */
    @Override
    public long getBufferedPosition() {
        return state == STATE_READY && durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    @Override public long getDuration() { return durationMs; }

    @Override
    public MediaMetadata getMediaMetadata() {
        MediaItem item = getCurrentMediaItem();
        return item != null ? item.mediaMetadata : new MediaMetadata.Builder().build();
    }

    @Override public PlaybackException getPlayerError() { return error; }
}
