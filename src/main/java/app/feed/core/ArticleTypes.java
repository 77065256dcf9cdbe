package app.feed.core;

public final class ArticleTypes {
    private ArticleTypes() {
    }

    /** What an item list shows. */
    public enum ListType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }
}
