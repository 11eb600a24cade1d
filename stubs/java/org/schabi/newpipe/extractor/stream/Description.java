// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.stream;

/** A text and whether it is HTML or plain. */
public final class Description {
    public enum Type {
        HTML,
        PLAIN_TEXT
    }

    private final String content;
    private final Type type;

    public Description(String content, Type type) {
        this.content = content;
        this.type = type;
    }

    public String content() {
        return content;
    }

    public Type type() {
        return type;
    }
}
