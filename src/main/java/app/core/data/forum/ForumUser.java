package app.core.data.forum;

/** A forum member as the server names them. */
public class ForumUser {
    public String userName;
    public String userId;
    public String avatarUrl;
}
