/*
 * Runs a forum topic search by handing the intent's extras, which carry ARG_SEARCH_QUERY, to a
 * topic list set to Search mode. A picked topic opens in ForumThreadActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.core.constants.AppConstants.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/** The topics that match ARG_SEARCH_QUERY, in a topic list in Search mode. */
public class ForumSearchActivity extends ForumActivity implements ForumTopicFragment.ForumTopicListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // On recreation the fragment manager restores the list, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment list = new ForumTopicFragment();
            list.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumThreadActivity.openTopic(this, moduleId, topicId);
    }
}
