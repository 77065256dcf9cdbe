package com.appyet.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;

import java.util.List;

import app.core.model.forum.ForumPost;
import app.core.util.DateUtils;

/**
 * The plainest screen of a topic (ARG_TOPIC_ID) or a conversation (ARG_CONVERSATION_ID), titled
 * ARG_TITLE: its posts, each with its author, date and text.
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

    /** Each post as two lines: author and date, then title (if any) and text. */
    protected void showPosts(List<ForumPost> posts) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<ForumPost>(this, android.R.layout.simple_list_item_2, android.R.id.text1, posts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ForumPost post = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(post.author + ", "
                        + DateUtils.formatDate(getContext(), post.time, java.util.TimeZone.getDefault()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(post.title == null ? post.text : post.title + "\n" + post.text);
                return row;
            }
        });
        setContentView(list);
    }
}
