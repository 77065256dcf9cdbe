package app.core.model.forum;

import java.util.Date;
import java.util.Map;

/**
 * A conversation of the box. participants maps each member's id to the server's struct for them
 * ("username" as bytes, "icon_url"); author is the id of the member who started it.
 */
public class ForumConversation {
    public String id;
    public String title;
    public String author;
    public Date time;
    public Map<String, Object> participants;
}
