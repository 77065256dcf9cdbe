/*
 * Holds one topic as plain public fields. ForumStore's topics mapper fills the ids, title, author,
 * icon, short content, counts, dates and the new-post, subscribed and closed flags. It leaves the
 * other fields at their defaults (false, 0, null).
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as a topic list shows it. */
public class TopicSummary {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    /**
     * Decoded from UTF-8 bytes by the mapper, unlike the plain-string title.
     */
    public String authorName;
    public String displayName;
    public String userName;
    public int likeCount;
    public Date lastReplyDate;
    public Date postDate;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public boolean canDelete;
    public boolean canClose;
    public boolean isApproved;
    public boolean canApprove;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canBan;
}
