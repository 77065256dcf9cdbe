package app.core.data.forum;

/** A forum of the forum tree; parentId is "-1" at the top level. */
public class ForumSummary {
    public String forumId;
    public String forumName;
    public String description;
    public boolean hasNewPost;
    public String logoUrl;
    /** A category holds forums only. */
    public boolean isCategory;
    public String parentId;
}
