package app.feed.ui;

/** A screen that can be left for the one before it. */
public interface RefreshTarget {
    void onBack();
}
