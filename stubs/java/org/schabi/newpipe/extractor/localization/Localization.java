// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.localization;

/** Preferred language and country, e.g. ("pt", "BR"); the stand-in's service has one language. */
public final class Localization {
    public Localization(String languageCode, String countryCode) {
    }
}
