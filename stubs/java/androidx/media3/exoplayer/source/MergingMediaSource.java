// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;

import java.io.IOException;

/** Plays several sources side by side as one (for example a video and a separate audio). */
public final class MergingMediaSource implements MediaSource {
    private final boolean clipDurations;
    private final MediaSource[] mediaSources;

    /** Period offsets are not modelled here, so {@code adjustPeriodTimeOffsets} has no effect. */
    public MergingMediaSource(boolean adjustPeriodTimeOffsets, boolean clipDurations, MediaSource... mediaSources) {
        this.clipDurations = clipDurations;
        this.mediaSources = mediaSources.clone();
    }

    /** Loads every child; the duration is the shortest known one when clipping, else the longest. */
    @Override
    public long load() throws IOException {
        long duration = C.TIME_UNSET;
        for (MediaSource source : mediaSources) {
            long d = source.load();
            if (d != C.TIME_UNSET) {
                duration = duration == C.TIME_UNSET ? d : clipDurations ? Math.min(duration, d) : Math.max(duration, d);
            }
        }
        return duration;
    }
}
