/*
 * Feeds a ScrollTracker from a RecyclerView. Each touch goes to the tracker before the view
 * handles it. After each scroll step the view reports its layout's vertical offset.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scrolling and touches to ObservableScrollViewCallbacks. */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passing the event first lets ACTION_DOWN fix the gesture's starting offset before any
        // scroll.
        tracker.onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Reports the absolute offset rather than dy, so the tracker can compare it with the
        // offset at the touch down.
        tracker.onScroll(computeVerticalScrollOffset());
    }
}
