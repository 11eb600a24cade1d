// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

/** A custom button of a session's layout. This project only receives (empty) lists of them. */
public final class CommandButton {
}
