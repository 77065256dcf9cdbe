package com.appyet.activity.forum;

import com.bein.sports.fulHD4k.R;

import java.util.concurrent.Callable;

/** Registers a member (user name, password, email), then signs in and stores them as sign-in does. */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected int layout() {
        return R.layout.forum_sign_up;
    }

    @Override
    protected Callable<?> signIn(String userName, String password) {
        final String email = text(R.id.forum_email);
        return () -> {
            appContext.forumStore.register(moduleId, userName, password, email);
            return null;
        };
    }
}
