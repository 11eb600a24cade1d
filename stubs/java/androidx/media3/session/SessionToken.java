// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

/** Names the session a {@link MediaController} connects to: the service that holds it. */
public final class SessionToken {
    final ComponentName serviceComponent;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.serviceComponent = serviceComponent;
    }
}
