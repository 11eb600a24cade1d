// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

/**
 * Base for data sources; subclasses report the stages of each transfer through the protected calls.
 * Nothing listens to transfers here, so the reports go nowhere.
 */
public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {
    }

    /** Called when a transfer of {@code dataSpec} begins opening. */
    protected final void transferInitializing(DataSpec dataSpec) {
    }

    /** Called once the transfer of {@code dataSpec} is open. */
    protected final void transferStarted(DataSpec dataSpec) {
    }

    /** Called after each read of {@code bytes} bytes. */
    protected final void bytesTransferred(int bytes) {
    }

    /** Called when the transfer is closed. */
    protected final void transferEnded() {
    }
}
