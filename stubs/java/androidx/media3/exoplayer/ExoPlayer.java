// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

/** The app's player: a {@link Player} that gets its media from a {@link MediaSource.Factory}. */
public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    /** One of the {@code C.WAKE_MODE_*} values. */
    void setWakeMode(int wakeMode);

    /** Builds an {@link ExoPlayer} that runs on the main looper. */
    final class Builder {
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            if (mediaSourceFactory == null) {
                throw new IllegalStateException("No media source factory");
            }
            return new ExoPlayerImpl(mediaSourceFactory);
        }
    }
}
