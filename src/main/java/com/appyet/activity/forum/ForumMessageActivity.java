/*
 * Loads the signed-in member's messages off the main thread and shows them as post rows, or toasts
 * the failure.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

/** The signed-in member's messages. */
public class ForumMessageActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        run(() -> appContext.forumStore.getMessages(moduleId), this::showPosts);
    }
}
