package app.feed.receiver;

import android.content.Intent;

/** Told of a feed update broadcast. */
public interface ListActionsCallback {
    void onFeedUpdate(Intent intent);
}
