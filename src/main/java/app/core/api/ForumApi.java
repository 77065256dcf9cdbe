package app.core.api;

import app.core.data.forum.ForumInfo;

/** What the forum server's actions answer, and links to the forum's site. */
public class ForumApi {
    /** The topic's address on the forum's site (its config's site_url); announcements live under their forum. */
    public static String getShareText(ForumInfo forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        String site = (String) forum.config.get("site_url");
        return isAnnouncement ? site + "/announcement?f=" + forumId + "&a=" + topicId : site + "/topic?t=" + topicId;
    }

    /** An action's outcome: done, or refused with the server's message. */
    public static class ActionResult {
        public boolean success;
        public String errorMessage;
    }
}
