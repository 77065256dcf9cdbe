package com.bein.sports.fulHD4k;

import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Base of the forum tests: the stand-in server for each test, and signing in to the forum module (7). */
public abstract class ForumTesting {
    static final long FORUM = 7;
    StandInServer server;
    ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signIn(String userName, String password) throws Exception {
        app.forumStore.getForumInfo(FORUM);
        app.forumStore.login(userName, password);
        app.forumStore.loadCurrentUser(FORUM);
    }
}
