/*
 * Shows a member's topic lists under three tabs. Each selection swaps a fresh ForumTopicFragment
 * into forum_profile_frame, built from the intent's extras plus that tab's display mode. A picked
 * topic opens ForumThreadActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bein.sports.fulHD4k.R;
import com.google.android.material.tabs.TabLayout;

import app.core.constants.AppConstants.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/** A member's (ARG_USER_NAME, ARG_USER_ID) topics: participated in, started, replied to, a tab each. */
public class ForumProfileActivity extends ForumActivity implements ForumTopicFragment.ForumTopicListener, TabLayout.OnTabSelectedListener {
    /**
     * LISTS and TITLES are parallel: tab position i shows LISTS[i] under TITLES[i], so both arrays
     * must keep the same order and length.
     */
    private static final DisplayMode[] LISTS = {DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy};
    private static final int[] TITLES = {R.string.forum_participated, R.string.forum_started_by, R.string.forum_replied_by};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_USER_NAME"));
        setContentView(R.layout.forum_profile);
        TabLayout tabs = findViewById(R.id.forum_profile_tabs);
        // The listener is added before the tabs because TabLayout selects the first tab added to
        // an empty strip. That selection fires onTabSelected and loads the Participated list.
        tabs.addOnTabSelectedListener(this);
        for (int title : TITLES) tabs.addTab(tabs.newTab().setText(title));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Bundle args = getIntent().getExtras();
        args.putSerializable("ARG_DISPLAY_MODE", LISTS[tab.getPosition()]);
        Fragment list = new ForumTopicFragment();
        list.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_profile_frame, list).commitAllowingStateLoss();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * A tap on the tab already shown leaves its list as it is.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumThreadActivity.openTopic(this, moduleId, topicId);
    }
}
