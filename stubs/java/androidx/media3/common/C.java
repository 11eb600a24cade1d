// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.common;

/** Constants shared by the media classes. */
public final class C {
    /** Returned by a read when the end of the input has been reached. */
    public static final int RESULT_END_OF_INPUT = -1;
    /** A length that is not known. */
    public static final long LENGTH_UNSET = -1;
    /** A time that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** Content type: HLS. */
    public static final int CONTENT_TYPE_HLS = 2;
    /** Content type: anything else (a plain media file). */
    public static final int CONTENT_TYPE_OTHER = 4;

    /** Audio usage: media playback (the framework's value). */
    public static final int USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA;
    /** Audio content type: the sound track of a video (the framework's value). */
    public static final int AUDIO_CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE;

    /** Wake mode: keep the CPU and the Wi-Fi awake while playing. */
    public static final int WAKE_MODE_NETWORK = 2;

    private C() {
    }
}
