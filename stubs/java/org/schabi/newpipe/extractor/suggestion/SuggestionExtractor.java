// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.suggestion;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Search suggestions for a partly typed query. */
public final class SuggestionExtractor {
    public List<String> suggestionList(String query) throws IOException, ExtractionException {
        return Extraction.suggestions(query);
    }
}
