package app.core.model.forum;

import java.util.Date;

/** A post of a topic, a message of a conversation, or a message of the user's inbox. */
public class ForumPost {
    public String author;
    public Date time;
    public String title;
    public String text;
}
