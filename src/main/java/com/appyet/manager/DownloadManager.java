package com.appyet.manager;

import android.view.View;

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

    private void updateBar() {
        if (bar != null) bar.setVisibility(!hidden && isDownloading() ? View.VISIBLE : View.GONE);
    }

    private boolean isDownloading() {
        return false;
    }
}
