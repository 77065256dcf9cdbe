/*
 * Reads and writes one user name and one password per forum module in the app's default
 * SharedPreferences, keying each value by the module's id: for moduleId 7 the keys are
 * "forum_user_name_7" and "forum_password_7". The getters give null when nothing is stored. Writes
 * use apply(), so the new value is readable at once while the disk write happens later.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.data.forum.ForumInfo;

/** The stored forum accounts: a user name and password per forum module, in the app's settings. */
public class Settings {
    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    public String getForumUserName(ForumInfo forum) {
        return prefs().getString("forum_user_name_" + forum.moduleId, null);
    }

    public String getForumPassword(ForumInfo forum) {
        return prefs().getString("forum_password_" + forum.moduleId, null);
    }

    /** null forgets it. */
    public void setForumUserName(ForumInfo forum, String userName) {
        prefs().edit().putString("forum_user_name_" + forum.moduleId, userName).apply();
    }

    public void setForumPassword(ForumInfo forum, String password) {
        prefs().edit().putString("forum_password_" + forum.moduleId, password).apply();
    }

    /**
     * Fetched on each call rather than kept in a field, so only the Context is held.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
