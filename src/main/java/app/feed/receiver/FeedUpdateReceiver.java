/*
 * Forwards each received broadcast intent to the ListActionsCallback given at construction; it
 * does no filtering itself, so whoever registers it chooses the action.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the feed update broadcast (appContext.feedUpdateAction) on to its callback. */
public class FeedUpdateReceiver extends BroadcastReceiver {
    private final ListActionsCallback callback;

    public FeedUpdateReceiver(ListActionsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onFeedUpdate(intent);
    }
}
