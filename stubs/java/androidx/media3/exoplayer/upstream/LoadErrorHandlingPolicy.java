// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.upstream;

/** Decides how loads react to errors. This project only passes it along. */
public interface LoadErrorHandlingPolicy {
}
