// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.common;

import java.util.List;

/** A media player with a queue of {@link MediaItem}s. */
public interface Player {
    /** No media is prepared. */
    int STATE_IDLE = 1;
    /** Preparing or loading; cannot play yet. */
    int STATE_BUFFERING = 2;
    /** Able to play at once. */
    int STATE_READY = 3;
    /** Reached the end of the queue. */
    int STATE_ENDED = 4;

    /** Command: play and pause. */
    int COMMAND_PLAY_PAUSE = 1;
    /** Command: go to the next item. */
    int COMMAND_SEEK_TO_NEXT = 2;

    /** Player events; every method does nothing unless overridden. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        /** Called after any change of the player (queue, item, state, playWhenReady), after the specific calls. */
        default void onEvents(Player player) {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Replaces the queue, starting at item {@code startIndex} at {@code startPositionMs}. */
    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void addMediaItems(List<MediaItem> mediaItems);

    void clearMediaItems();

    MediaItem getMediaItemAt(int index);

    int getMediaItemCount();

    int getCurrentMediaItemIndex();

    /** Null when the queue is empty. */
    MediaItem getCurrentMediaItem();

    boolean hasNextMediaItem();

    void seekToNextMediaItem();

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    boolean getPlayWhenReady();

    int getPlaybackState();

    boolean isPlaying();

    long getCurrentPosition();

    /** How far into the current item the media is loaded, in milliseconds. */
    long getBufferedPosition();

    /** Negative when the duration is unknown. */
    long getDuration();

    MediaMetadata getMediaMetadata();

    /** Null unless playback failed. */
    PlaybackException getPlayerError();
}
