/*
 * Hosts the conversation box fragment full-screen and routes its actions: a picked conversation
 * opens ForumThreadActivity, and a new-conversation result that comes back to this activity is
 * handed on to the box.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.forum.topic.ForumConversationBoxFragment;

/** The signed-in member's conversation box; a conversation opens on its own screen. */
public class ForumConversationActivity extends ForumActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the box itself, so it is added only on
        // first creation; it gets this screen's extras, ARG_MODULE_ID among them.
        if (savedInstanceState == null) {
            Fragment box = new ForumConversationBoxFragment();
            box.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, box).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumThreadActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        // The title is read from forumState.selectedConversation, so the box must set it before
        // calling here.
        intent.putExtra("ARG_TITLE", appContext.forumState.selectedConversation.title);
        startActivity(intent);
    }

    /** The box starts the new-conversation screen (request 8) from here; its result is the box's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8) {
            getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
        }
    }
}
