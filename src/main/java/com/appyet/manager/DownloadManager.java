package com.appyet.manager;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;

/**
 * The media downloads' controls, and the download bar at the bottom of the main screen: the bar
 * shows while downloads run, unless a scrolling list has hidden it.
 */
public class DownloadManager {
    private View bar;
    private boolean hidden;

    /** The bar of the main screen now shown. */
    public void attach(View bar) {
        this.bar = bar;
        updateBar();
    }

    public void hide() {
        hidden = true;
        updateBar();
    }

    public void show() {
        hidden = false;
        updateBar();
    }

    /** Stops the item's download; resume continues it. */
    public void pause(FeedItem item) {
        tracker().pause(item.getFeedItemId().toString());
    }

    public void resume(FeedItem item) {
        tracker().resume(item.getFeedItemId().toString());
    }

    /** Removes the item's download and its data. */
    public void delete(FeedItem item) {
        tracker().remove(item.getFeedItemId().toString());
    }

    public void updateBar() {
        if (bar != null) bar.setVisibility(!hidden && tracker().isDownloading() ? View.VISIBLE : View.GONE);
    }

    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }
}
