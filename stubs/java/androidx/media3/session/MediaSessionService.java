// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service holding a {@link MediaSession} that controllers bind to, and posting its notification.
 * Not written yet: {@link #onBind} throws {@link UnsupportedOperationException}.
 */
public abstract class MediaSessionService extends Service {
    private MediaNotification.Provider mediaNotificationProvider;

    /** The session for a connecting controller, or null to refuse it. */
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public final void setMediaNotificationProvider(MediaNotification.Provider mediaNotificationProvider) {
        this.mediaNotificationProvider = mediaNotificationProvider;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("MediaSessionService.onBind is not written yet");
    }
}
