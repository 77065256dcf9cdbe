/*
 * Sends a new conversation built from three text fields. posted() closes the screen on success or
 * toasts the server's refusal, and run() toasts any thrown error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.bein.sports.fulHD4k.R;

/** Starts a conversation (recipient, title, text); RESULT_FIRST_USER tells the box to reload. */
public class ForumNewConversationActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        findViewById(R.id.forum_submit).setOnClickListener(v -> {
            // The fields are read on the main thread at tap time; only the captured strings reach
            // the background call.
            final String recipient = text(R.id.forum_recipient);
            final String title = text(R.id.forum_title);
            final String body = text(R.id.forum_text);
            run(() -> appContext.forumStore.newConversation(moduleId, recipient, title, body), this::posted);
        });
    }
}
