// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.localization;

/** Country whose content is asked for, e.g. "BR"; the stand-in's service has one catalogue. */
public final class ContentCountry {
    public ContentCountry(String countryCode) {
    }
}
