package app.core.constants;

public final class AppConstants {
    private AppConstants() {
    }

    /** Screens reported to analytics. */
    public enum AnalyticsEvent { FeedArticleView }

    /** What a forum topic list shows. */
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
}
