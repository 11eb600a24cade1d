// Stand-in for androidx.media3 (not the real library): only the members this project calls.
package androidx.media3.datasource;

/** Base for data sources; subclasses report the stages of each transfer through the protected calls. */
public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private DataSpec dataSpec;
    private boolean started;
    private long bytesTransferred;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    /** Called when a transfer of {@code dataSpec} begins opening. */
    protected final void transferInitializing(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        this.started = false;
        this.bytesTransferred = 0;
    }

    /** Called once the transfer of {@code dataSpec} is open. */
    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        this.started = true;
    }

    /** Called after each read of {@code bytes} bytes. */
    protected final void bytesTransferred(int bytes) {
        bytesTransferred += bytes;
    }

    /** Called when the transfer is closed. */
    protected final void transferEnded() {
        dataSpec = null;
        started = false;
    }
}
