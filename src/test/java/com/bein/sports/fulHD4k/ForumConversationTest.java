/*
 * Tests the forum's conversation box screen under Robolectric. openBox builds
 * ForumConversationActivity for the FORUM module, list finds its ListView, and title reads a
 * conversation by index past the list's header rows. Tests that need the box to load sign in
 * first. They then check paging by selecting the last row, a failed page with the server stopped,
 * the menu icon tint on a white bar, opening a conversation, sending a new one, and signing in
 * from a signed-out box.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumThreadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.core.model.forum.ForumConversation;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationTest extends ForumTesting {
    private ForumConversationActivity openBox() {
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        return Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    /**
     * Adds getHeaderViewsCount to the index, so index 0 is the first conversation rather than the
     * header. The adapter's items are ForumConversation objects.
     */
    private static String title(ListView list, int index) {
        return ((ForumConversation) list.getAdapter().getItem(index + list.getHeaderViewsCount())).title;
    }

    @Test
    public void theNextPageLoadsWhenTheListIsScrolledToItsEndAgainAfterARefresh() throws Exception {
        signIn("alice", "wonderland");
        ForumConversationActivity box = openBox();
        ListView list = list(box);
        TestSupport.waitUntil(() -> list.getCount() == 20 + 2);   // header, 20 rows, loading footer
        assertEquals("Lost umbrella", title(list, 0));
        // Selecting the last position, the footer, is expected to load the next page.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> list.getCount() == 23 + 1);   // the last page (3) drops the footer
        // Index 22 is the 23rd and last conversation.
        assertEquals("Tickets for Saturday", title(list, 22));
        // Refresh brings the list back to the first page with its footer, and selecting the end
        // loads the rest again.
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        TestSupport.waitUntil(() -> list.getCount() == 20 + 2);
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> list.getCount() == 23 + 1);
    }

    @Test
    public void aFailedLaterPageKeepsTheConversationsAndATapOnTheFooterOpensNothing() throws Exception {
        signIn("alice", "wonderland");
        ForumConversationActivity box = openBox();
        ListView list = list(box);
        TestSupport.waitUntil(() -> list.getCount() == 20 + 2);
        // Stops the server once the first page is in, so the request for the next page fails.
        server.stop();
        list.setSelection(list.getCount() - 1);
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The loaded conversations stay: the list is still visible and the empty view is hidden.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, box.findViewById(R.id.empty).getVisibility());
        // A tap on the last row, the footer, starts no activity.
        tapLastRow(box, list);
        assertNull(shadowOf(box).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAWhiteBarTheMenuIconsAreGrey() throws Exception {
        // The white bar colour is set before the box is opened.
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        ForumConversationActivity box = openBox();
        int grey = app.getColor(R.color.grey600);
        // Both menu icons are tinted grey600.
        assertEquals(grey, TestSupport.iconColor(shadowOf(box).getOptionsMenu().findItem(R.id.menu_refresh)));
        assertEquals(grey, TestSupport.iconColor(shadowOf(box).getOptionsMenu().findItem(R.id.menu_new_conversation)));
    }

    @Test
    public void aSelectedConversationOpensWithItsMessages() throws Exception {
        signIn("alice", "wonderland");
        ForumConversationActivity box = openBox();
        ListView list = list(box);
        TestSupport.waitUntil(() -> list.getCount() > 2);
        // Position 1 is the first conversation because the header takes position 0, and it opens
        // with id c23.
        list.performItemClick(null, 1, 0);
        Intent opened = shadowOf(box).getNextStartedActivity();
        assertEquals("c23", opened.getStringExtra("ARG_CONVERSATION_ID"));
        Activity thread = Robolectric.buildActivity(ForumThreadActivity.class, opened).setup().get();
        // The thread screen takes the conversation's title, the same Lost umbrella that the box
        // lists first.
        assertEquals("Lost umbrella", thread.getTitle());
        ListView messages = plainList(thread);
        assertEquals(2, messages.getCount());
        // Each message is a String array whose first entry begins with carol and a comma.
        assertTrue(((String[]) messages.getAdapter().getItem(0))[0].startsWith("carol, "));
    }

    @Test
    public void aNewConversationShowsAfterTheBoxReloads() throws Exception {
        signIn("alice", "wonderland");
        ForumConversationActivity box = openBox();
        ListView list = list(box);
        TestSupport.waitUntil(() -> list.getCount() > 2);
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // The form for a new conversation is started for result.
        Intent started = shadowOf(box).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started).setup().get();
        ((TextView) form.findViewById(R.id.forum_recipient)).setText("bob");
        ((TextView) form.findViewById(R.id.forum_title)).setText("Kick-off time");
        ((TextView) form.findViewById(R.id.forum_text)).setText("Is it three o'clock?");
        form.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitUntil(form::isFinishing);
        // A sent conversation closes the form with RESULT_FIRST_USER. Once the box gets this
        // result through receiveResult, it must reload with the new conversation first.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        shadowOf(box).receiveResult(started, Activity.RESULT_FIRST_USER, null);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 2 && "Kick-off time".equals(title(list, 0)));
    }

    @Test
    public void aServerErrorShowsItsMessage() {
        ForumConversationActivity box = openBox();   // signed out: the server refuses the box
        // The toast carries the server's error text, and the empty view shows because no
        // conversation loaded.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void signedOutNewConversationOpensSignInWhichSignsInAndStoresTheAccount() {
        ForumConversationActivity box = openBox();
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        // While signed out, the new-conversation item opens ForumSignInActivity with the module id
        // instead of the form.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FORUM, started.getLongExtra("ARG_MODULE_ID", 0));

        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started).setup().get();
        ((TextView) signIn.findViewById(R.id.forum_user_name)).setText("alice");
        ((TextView) signIn.findViewById(R.id.forum_password)).setText("wonderland");
        // A correct sign-in closes with RESULT_OK. It stores the user name in the forum info and
        // the password in settings.
        signIn.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice", app.forumStore.getForumInfo(FORUM).user.userName);
        assertEquals("wonderland", app.settings.getForumPassword(app.forumStore.getForumInfo(FORUM)));
    }
}
