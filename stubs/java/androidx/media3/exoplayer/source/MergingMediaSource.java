// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.source;

/** Plays several sources side by side as one (for example a video and a separate audio). */
public final class MergingMediaSource implements MediaSource {
    private final boolean adjustPeriodTimeOffsets;
    private final boolean clipDurations;
    private final MediaSource[] mediaSources;

    public MergingMediaSource(boolean adjustPeriodTimeOffsets, boolean clipDurations, MediaSource... mediaSources) {
        this.adjustPeriodTimeOffsets = adjustPeriodTimeOffsets;
        this.clipDurations = clipDurations;
        this.mediaSources = mediaSources.clone();
    }
}
