/*
 * Turns touch events and scroll offsets into ObservableScrollViewCallbacks calls. A down marks the
 * start of a drag and the first scroll. Each scroll passes its offset and these flags on. An up or
 * cancel compares the last offset with the one at the down to pick a ScrollState.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** The touch and scroll bookkeeping that the observable lists share. */
final class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    private boolean dragging;
    private boolean firstScroll;
    private int downScrollY;
    private int lastScrollY;

    void onTouch(MotionEvent event) {
        if (callbacks == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                // The starting offset is the last offset seen before the finger went down.
                downScrollY = lastScrollY;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // For example, a down at offset 100 and a last offset of 250 give UP, 40 gives
                // DOWN, and 100 gives STOP.
                callbacks.onUpOrCancelMotionEvent(lastScrollY > downScrollY ? ScrollState.UP
                        : lastScrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }

    void onScroll(int scrollY) {
        // Kept even with no callbacks, so a later down starts from the real offset.
        lastScrollY = scrollY;
        if (callbacks == null) return;
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        // Only the first scroll after a down carries firstScroll true.
        firstScroll = false;
    }
}
