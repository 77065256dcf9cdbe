/*
 * Posts a topic into the forum named by ARG_FORUM_ID from a title and a text field, and finishes
 * through posted().
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.bein.sports.fulHD4k.R;

/** Posts a topic (title, text) in ARG_FORUM_ID; RESULT_FIRST_USER (1) tells the list to reload. */
public class ForumNewTopicActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        // Read once at creation, so every submit posts into this same forum; each tap starts its
        // own background call.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        findViewById(R.id.forum_submit).setOnClickListener(v -> {
            final String title = text(R.id.forum_title);
            final String body = text(R.id.forum_text);
            run(() -> appContext.forumStore.newTopic(moduleId, forumId, title, body), this::posted);
        });
    }
}
