// Stand-in for androidx.wear.ongoing (not the real library): only the members this project calls.
package androidx.wear.ongoing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Status text of an ongoing activity: templates with #name# placeholders filled from named parts. */
public final class Status {
    private final List<CharSequence> templates;
    private final Map<String, TextPart> parts;

    private Status(List<CharSequence> templates, Map<String, TextPart> parts) {
        this.templates = templates;
        this.parts = parts;
    }

    /** The first template with every #name# replaced by its part's text; empty without templates. */
    String text() {
        if (templates.isEmpty()) {
            return "";
        }
        String text = templates.get(0).toString();
        for (Map.Entry<String, TextPart> part : parts.entrySet()) {
            text = text.replace("#" + part.getKey() + "#", part.getValue().text);
        }
        return text;
    }

    public static final class Builder {
        private final List<CharSequence> templates = new ArrayList<>();
        private final Map<String, TextPart> parts = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder addTemplate(CharSequence template) {
            templates.add(template);
            return this;
        }

        public Builder addPart(String name, TextPart part) {
            parts.put(name, part);
            return this;
        }

        public Status build() {
            return new Status(new ArrayList<>(templates), new LinkedHashMap<>(parts));
        }
    }

    /** A plain text part of a status. */
    public static final class TextPart {
        private final String text;

        public TextPart(String text) {
            this.text = text;
        }
    }
}
