package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * One forum module's client state: the module's forum address (an app data link), the server's
 * config with the capability flags it gives, the session and the signed-in user.
 */
public class ForumInfo {
    public final long moduleId;
    public final String link;
    /** The server's config; null until loadConfig. */
    public Map<String, Object> config;
    /** The session the server opened at login; null without one. */
    public String session;
    /** The signed-in member; null when signed out. */
    public ForumUser user;
    /** The forum tree as the server sent it (null until loadForums); forums holds it flat. */
    public Object[] forumTree;
    public List<ForumSummary> forums;
    /** The forums the member subscribed to, as last refreshed; null when cleared. */
    public List<ForumSummary> subscribedForums;

    public ForumInfo(long moduleId, String link) {
        this.moduleId = moduleId;
        this.link = link;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSubscribe() {
        return flag("subscribe");
    }

    public boolean isGuestSearchSupported() {
        return flag("guest_search");
    }

    public boolean isSignUpSupported() {
        return flag("sign_up");
    }

    public boolean isMessageSupported() {
        return flag("message");
    }

    public boolean isConversationSupported() {
        return flag("conversation");
    }

    public boolean isPeopleSupported() {
        return flag("people");
    }

    public boolean isStatisticsSupported() {
        return flag("statistics");
    }

    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
