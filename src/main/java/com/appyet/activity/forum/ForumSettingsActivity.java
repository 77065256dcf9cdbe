package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.Collections;

import com.bein.sports.fulHD4k.R;

/** The forum's settings: the account stored for it. Nothing in the app opens this screen. */
public class ForumSettingsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userName = appContext.settings.getForumUserName(appContext.forumStore.getForumInfo(moduleId));
        showRows(Collections.singletonList(new String[] {getString(R.string.account), userName == null ? "" : userName}));
    }
}
