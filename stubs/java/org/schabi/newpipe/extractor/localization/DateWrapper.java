// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.localization;

import java.time.Instant;

/** A point in time read from the service. */
public final class DateWrapper {
    private final Instant instant;

    public DateWrapper(Instant instant) {
        this.instant = instant;
    }

    public Instant getInstant() {
        return instant;
    }
}
