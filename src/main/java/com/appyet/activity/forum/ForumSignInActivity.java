/*
 * Signs in with the typed user name and password in the background. The credentials are stored,
 * and RESULT_OK is returned with ARG_MODULE_ID for MainActivity to reload the module, only after
 * the call succeeds. Subclasses swap the layout and the sign-in call.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import com.bein.sports.fulHD4k.R;

import java.util.concurrent.Callable;

import app.core.data.forum.ForumInfo;

/** Signs in with a user name and password and stores them; the result (OK) names the module. */
public class ForumSignInActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        findViewById(R.id.forum_submit).setOnClickListener(v -> {
            final String userName = text(R.id.forum_user_name);
            final String password = text(R.id.forum_password);
            // Built here on the main thread, so an override can read views such as the sign-up
            // email field before the work moves to the background.
            final Callable<?> signIn = signIn(userName, password);
            run(() -> {
                // If any step throws, run() toasts the message, nothing is stored, and the screen
                // stays open.
                ForumInfo forum = appContext.forumStore.getForumInfo(moduleId);
                signIn.call();
                appContext.forumStore.loadCurrentUser(moduleId);
                return forum;
            }, forum -> {
                appContext.settings.setForumUserName(forum, userName);
                appContext.settings.setForumPassword(forum, password);
                setResult(RESULT_OK, new Intent().putExtra("ARG_MODULE_ID", moduleId));
                finish();
            });
        });
    }

    protected int layout() {
        return R.layout.forum_sign_in;
    }

    /** Opens the session (in the background). */
    protected Callable<?> signIn(String userName, String password) {
        return () -> {
            appContext.forumStore.login(userName, password);
            return null;
        };
    }
}
