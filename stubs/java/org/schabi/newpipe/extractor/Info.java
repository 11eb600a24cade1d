// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor;

/** What every info object has: where it came from, its id and its name. */
public abstract class Info {
    private final String url;
    private final String id;
    private final String name;

    protected Info(String url, String id, String name) {
        this.url = url;
        this.id = id;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
