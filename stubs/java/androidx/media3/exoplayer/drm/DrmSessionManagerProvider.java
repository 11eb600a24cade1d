// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.exoplayer.drm;

/** Supplies DRM sessions to media sources. This project only passes it along. */
public interface DrmSessionManagerProvider {
}
