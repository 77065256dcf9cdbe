package com.appyet.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appyet.context.ApplicationContext;

/**
 * The plainest screen of a topic (ARG_TOPIC_ID) or a conversation (ARG_CONVERSATION_ID), titled
 * ARG_TITLE: its posts.
 */
public class ForumThreadActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_TITLE"));
        final String topicId = getIntent().getStringExtra("ARG_TOPIC_ID");
        final String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        run(() -> topicId != null ? appContext.forumStore.getTopicPosts(moduleId, topicId)
                : appContext.forumStore.getConversation(moduleId, conversationId), this::showPosts);
    }

    /** Opens a topic of a topic list, titled by the row the list stored in forumState. */
    public static void openTopic(Context context, long moduleId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) context.getApplicationContext();
        Intent intent = new Intent(context, ForumThreadActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_TOPIC_ID", topicId);
        intent.putExtra("ARG_TITLE", appContext.forumState.selectedItem.title);
        context.startActivity(intent);
    }
}
