// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.schabi.newpipe.extractor.Extraction;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.Info;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

/** A channel's header and its tabs (each tab's first content filter names it, e.g. "videos"). */
public final class ChannelInfo extends Info {
    private List<ListLinkHandler> tabs = Collections.emptyList();
    private List<Image> avatars = Collections.emptyList();
    private List<Image> banners = Collections.emptyList();
    private long subscriberCount;
    private String description;
    private boolean verified;

    public ChannelInfo(String url, String id, String name) {
        super(url, id, name);
    }

    /**
     * Ignores the service argument, unlike the library, which fetches through that service's
     * channel extractor; this stub delegates to Extraction.channel.
     */
    public static ChannelInfo getInfo(StreamingService service, String url)
            throws IOException, ExtractionException {
        return Extraction.channel(url);
    }

    public List<ListLinkHandler> getTabs() {
        return tabs;
    }

    public void setTabs(List<ListLinkHandler> tabs) {
        this.tabs = tabs;
    }

    public List<Image> getAvatars() {
        return avatars;
    }

    public void setAvatars(List<Image> avatars) {
        this.avatars = avatars;
    }

    public List<Image> getBanners() {
        return banners;
    }

    public void setBanners(List<Image> banners) {
        this.banners = banners;
    }

    public long getSubscriberCount() {
        return subscriberCount;
    }

    public void setSubscriberCount(long subscriberCount) {
        this.subscriberCount = subscriberCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
