// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.localization;

/** Preferred language and country, e.g. ("pt", "BR"), sent with each request as Accept-Language. */
public final class Localization {
    private final String code;

    public Localization(String languageCode, String countryCode) {
        code = languageCode + "-" + countryCode;
    }

    public String getLocalizationCode() {
        return code;
    }
}
