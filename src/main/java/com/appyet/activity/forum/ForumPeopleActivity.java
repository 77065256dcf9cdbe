/*
 * Fetches the members who are online in the background and lists their user names.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumUser;

/** The members signed in now. */
public class ForumPeopleActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        run(() -> appContext.forumStore.getOnlineUsers(moduleId), users -> {
            List<String[]> rows = new ArrayList<>();
            // The two-line row needs two strings, so the second line is left empty.
            for (ForumUser user : users) rows.add(new String[] {user.userName, ""});
            showRows(rows);
        });
    }
}
