// Stand-in for NewPipe Extractor (not the real library): only the members this project calls.
package org.schabi.newpipe.extractor.comments;

import java.util.Collections;
import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.stream.Description;

public final class CommentsInfoItem extends InfoItem {
    private String uploaderName;
    private List<Image> uploaderAvatars = Collections.emptyList();
    private Description commentText;
    private int likeCount;
    private String textualUploadDate;
    private boolean pinned;
    private boolean heartedByUploader;
    private int replyCount;

    public CommentsInfoItem(String url, String name) {
        super(url, name);
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public void setUploaderName(String uploaderName) {
        this.uploaderName = uploaderName;
    }

    public List<Image> getUploaderAvatars() {
        return uploaderAvatars;
    }

    public void setUploaderAvatars(List<Image> uploaderAvatars) {
        this.uploaderAvatars = uploaderAvatars;
    }

    public Description getCommentText() {
        return commentText;
    }

    public void setCommentText(Description commentText) {
        this.commentText = commentText;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public String getTextualUploadDate() {
        return textualUploadDate;
    }

    public void setTextualUploadDate(String textualUploadDate) {
        this.textualUploadDate = textualUploadDate;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isHeartedByUploader() {
        return heartedByUploader;
    }

    public void setHeartedByUploader(boolean heartedByUploader) {
        this.heartedByUploader = heartedByUploader;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }
}
