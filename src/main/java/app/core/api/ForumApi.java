package app.core.api;

/** What the forum server's actions answer. */
public class ForumApi {
    /** An action's outcome: done, or refused with the server's message. */
    public static class ActionResult {
        public boolean success;
        public String errorMessage;
    }
}
