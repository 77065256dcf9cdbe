/*
 * Holds one row of a forum list as plain public fields. type decides whether the forum fields
 * (forumId to forumLogoUrl) or the topic fields apply. It has every field of TopicSummary, plus
 * type and the forum's name, description and logo.
 */
package app.core.data.forum;

import java.util.Date;

/** A row of a topic list: a forum (its fields first) or a topic. */
public class ForumListItem {
    public enum ListItemType { Forum, Topic }

    /**
     * Fields of the group that type does not select keep Java defaults (null, false, 0) unless
     * assigned.
     */
    public ListItemType type;
    public String forumId;
    public String forumName;
    public String forumDescription;
    /**
     * Serves both row kinds: a forum with unread posts, or a topic with them.
     */
    public boolean hasNewPost;
    public String forumLogoUrl;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String displayName;
    public String userName;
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
