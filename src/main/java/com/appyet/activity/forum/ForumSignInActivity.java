package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import com.bein.sports.fulHD4k.R;

import app.core.data.forum.ForumInfo;

/** Signs in with a user name and password and stores them; the result (OK) names the module. */
public class ForumSignInActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.forum_submit).setOnClickListener(v -> {
            final String userName = text(R.id.forum_user_name);
            final String password = text(R.id.forum_password);
            run(() -> {
                ForumInfo forum = appContext.forumStore.getForumInfo(moduleId);
                appContext.forumStore.login(userName, password);
                appContext.forumStore.loadCurrentUser(moduleId);
                return forum;
            }, forum -> signedIn(forum, userName, password));
        });
    }

    protected void signedIn(ForumInfo forum, String userName, String password) {
        appContext.settings.setForumUserName(forum, userName);
        appContext.settings.setForumPassword(forum, password);
        setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
        finish();
    }
}
