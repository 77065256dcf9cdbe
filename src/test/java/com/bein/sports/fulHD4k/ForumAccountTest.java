/*
 * Drives the forum's account tab in MainActivity, and the screens its cards start, under
 * Robolectric. The helpers pick the account card or the forum card of ForumAccountFragment once it
 * is visible, walk its view tree for texts with a given id, and click a row by its label. Because
 * the cards can be empty or hidden at first, tests poll with waitUntil until the rows match the
 * signed-in or signed-out list. Sign-in and sign-up forms are built from the intent MainActivity
 * started for result, and their result is handed back with receiveResult so that the tab reloads.
 * The last tests open the message, people, statistics and profile screens directly and read their
 * lists.
 */
package com.bein.sports.fulHD4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumInfo;
import app.forum.topic.ForumAccountFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumTesting {
    /**
     * Tab position of the account tab: openForum opens this tab, and the sign-out test expects the
     * tab layout to stay on it.
     */
    private static final int ACCOUNT = 4;
    /**
     * Account card row labels when signed out and when signed in. waitForAccountRows compares
     * against these lists in order.
     */
    private static final List<String> SIGNED_OUT = List.of("Sign in", "Sign up");
    private static final List<String> SIGNED_IN = List.of("Messages", "Conversations", "Profile", "Sign out");

    /**
     * Returns the forum card when forumCard is true and the account card otherwise. It returns the
     * card only when the current tab screen is a ForumAccountFragment and that card exists and is
     * visible; otherwise it returns null, which callers treat as not shown yet.
     */
    private static CardViewNative card(MainActivity main, boolean forumCard) {
        Fragment tab = tabScreen(main);
        if (!(tab instanceof ForumAccountFragment)) return null;
        CardViewNative card = forumCard ? ((ForumAccountFragment) tab).forumCard : ((ForumAccountFragment) tab).accountCard;
        return card != null && card.getVisibility() == View.VISIBLE ? card : null;
    }

    /** The labels of a card's rows (none until it shows), or its header's title with header set. */
    private static List<String> labels(MainActivity main, boolean forumCard, int id) {
        List<String> labels = new ArrayList<>();
        CardViewNative card = card(main, forumCard);
        if (card != null) collect(card, id, labels);
        return labels;
    }

    /**
     * Depth-first walk that checks the view itself before its children, so texts come back in
     * child order. Any view with the id must be a TextView, or the cast throws.
     */
    private static void collect(View view, int id, List<String> into) {
        if (view.getId() == id) into.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, into);
        }
    }

    /**
     * Polls until the account card's row labels equal rows exactly, order included. While the card
     * is hidden the labels are empty, so the wait continues.
     */
    private static void waitForAccountRows(MainActivity main, List<String> rows) {
        TestSupport.waitUntil(() -> labels(main, false, R.id.row_label).equals(rows));
    }

    /**
     * Searches the chosen card's views by text and clicks the parent of the first match. The card
     * must be showing, because card returns null otherwise, and the label must match at least one
     * view, or get(0) throws.
     */
    private static void click(MainActivity main, boolean forumCard, String label) {
        ArrayList<View> found = new ArrayList<>();
        card(main, forumCard).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * Types a user name and password into the fields that the sign-in and sign-up forms share.
     */
    private static void fill(Activity form, String userName, String password) {
        ((TextView) form.findViewById(R.id.forum_user_name)).setText(userName);
        ((TextView) form.findViewById(R.id.forum_password)).setText(password);
    }

    @Test
    public void theCardsShowTheSignInStateAndRefreshSignsInWithTheStoredAccount() {
        // At first the user is signed out: the account card lists Sign in and Sign up, while the
        // forum card already shows People and Statistics.
        MainActivity main = openForum(ACCOUNT);
        waitForAccountRows(main, SIGNED_OUT);
        assertEquals(List.of("People", "Statistics"), labels(main, true, R.id.row_label));
        // With an account stored, the refresh menu item makes the tab sign in with it, and the
        // card header then shows the user name.
        storeAccount("alice", "wonderland");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitForAccountRows(main, SIGNED_IN);
        assertEquals(List.of("alice"), labels(main, false, R.id.card_header_title));
    }

    @Test
    public void eachRowStartsItsScreenWithItsExtras() {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(ACCOUNT);
        waitForAccountRows(main, SIGNED_IN);
        // Each row holds whether it is on the forum card, its label, and the activity it must
        // start.
        Object[][] rows = {{false, "Messages", ForumMessageActivity.class}, {false, "Conversations", ForumConversationActivity.class},
                {false, "Profile", ForumProfileActivity.class}, {true, "People", ForumPeopleActivity.class},
                {true, "Statistics", ForumStatisticsActivity.class}};
        for (Object[] row : rows) {
            click(main, (Boolean) row[0], (String) row[1]);
            // getNextStartedActivity takes the oldest started intent off the queue, so each loop
            // turn reads the intent its own click started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) row[2]).getName(), started.getComponent().getClassName());
            assertEquals(FORUM, started.getLongExtra("ARG_MODULE_ID", 0));
            // Only Profile also carries the signed-in user's name and id.
            if (row[1].equals("Profile")) {
                assertEquals("alice", started.getStringExtra("ARG_USER_NAME"));
                assertEquals("1", started.getStringExtra("ARG_USER_ID"));
            }
        }
    }

    @Test
    public void aWrongPasswordKeepsTheSignedOutCardAndTheRightOneReloadsTheModuleSignedIn() {
        MainActivity main = openForum(ACCOUNT);
        waitForAccountRows(main, SIGNED_OUT);
        click(main, false, "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Sign in is started for result with request code 3.
        assertEquals(3, started.requestCode);
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        fill(signIn, "alice", "guess");
        signIn.findViewById(R.id.forum_submit).performClick();
        // The test polls until a toast exists before it reads the toast's text.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // A failed sign-in leaves the form open and the card still signed out.
        assertFalse(signIn.isFinishing());
        assertEquals(SIGNED_OUT, labels(main, false, R.id.row_label));

        fill(signIn, "alice", "wonderland");
        signIn.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitUntil(signIn::isFinishing);
        // Hands the form's result code and intent back to MainActivity, after which the tab must
        // reload signed in.
        shadowOf(main).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        waitForAccountRows(main, SIGNED_IN);
    }

    @Test
    public void signUpRegistersStoresTheAccountAndReloadsTheModuleSignedIn() {
        MainActivity main = openForum(ACCOUNT);
        waitForAccountRows(main, SIGNED_OUT);
        click(main, false, "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Sign up is started for result with request code 7.
        assertEquals(7, started.requestCode);
        Activity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, started.intent).setup().get();
        fill(signUp, "erin", "ringo");
        ((TextView) signUp.findViewById(R.id.forum_email)).setText("erin@example.org");
        signUp.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitUntil(signUp::isFinishing);
        // The new user name is stored in settings before MainActivity receives the result.
        assertEquals("erin", app.settings.getForumUserName(app.forumStore.getForumInfo(FORUM)));
        shadowOf(main).receiveResult(started.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        waitForAccountRows(main, SIGNED_IN);
        assertEquals(List.of("erin"), labels(main, false, R.id.card_header_title));
    }

    @Test
    public void signOutAsksFirstNoKeepsTheSessionYesEndsIt() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity main = openForum(ACCOUNT);
        waitForAccountRows(main, SIGNED_IN);
        ForumInfo forum = app.forumStore.getForumInfo(FORUM);
        // Sign out first opens an AlertDialog. Its negative button keeps the user signed in with
        // the session in place.
        click(main, false, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(forum.isSignedIn());
        assertTrue(app.forumStore.hasSession());

        click(main, false, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button the card goes back to Sign in and Sign up, the stored name is
        // null, and the tab layout stays on the account tab.
        waitForAccountRows(main, SIGNED_OUT);
        assertNull(app.settings.getForumUserName(forum));
        assertEquals(ACCOUNT, ((TabLayout) main.findViewById(R.id.home_tab_pager_tab)).getSelectedTabPosition());
        // The session ends after the card has changed, so the test polls for it before checking
        // that no users are online.
        TestSupport.waitUntil(() -> !app.forumStore.hasSession());
        assertTrue(app.forumStore.getOnlineUsers(FORUM).isEmpty());
    }

    @Test
    public void searchFromTheAccountTabOpensTheSearchScreen() {
        // Opens on tab 0, the browse screen, and waits until the forum's config has loaded before
        // switching to the account tab.
        MainActivity main = openForum(0);
        waitFor(tabScreen(main), R.id.forum_browse_root_frame, ForumBrowseFragment.class);
        TestSupport.waitUntil(() -> app.forumStore.getForumInfo(FORUM).config != null);
        openTab(main, ACCOUNT);
        waitForAccountRows(main, SIGNED_OUT);
        ((ForumAccountFragment) tabScreen(main)).searchView.setQuery("pizza", true);
        // Submitting the query must start ForumSearchActivity with the query as ARG_SEARCH_QUERY.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("pizza", search.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void messagesPeopleAndStatisticsShowTheForumsFigures() throws Exception {
        signIn("alice", "wonderland");
        // Each message row's second line has two lines of its own, a title and then the text.
        assertEquals(List.of("Meet-up\nAre you coming on Friday?", "Welcome\nWelcome to the forum, alice!"),
                column(ForumMessageActivity.class, android.R.id.text2));
        assertEquals(List.of("alice"), column(ForumPeopleActivity.class, android.R.id.text1));
        // The statistics rows' second lines hold four figures.
        assertEquals(List.of("30", "32", "4", "1"), column(ForumStatisticsActivity.class, android.R.id.text2));
    }

    /** The texts of one line of a plain list screen's rows. */
    private List<String> column(Class<? extends Activity> screen, int line) {
        Intent intent = new Intent(app, screen).putExtra("ARG_MODULE_ID", FORUM);
        ListView list = plainList(Robolectric.buildActivity(screen, intent).setup().get());
        List<String> texts = new ArrayList<>();
        // getView with a null convertView builds each row's view fresh, so every row is read, not
        // only those on screen.
        for (int i = 0; i < list.getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(line)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theProfileListsTheTopicsTheMemberTookPartInStartedAndRepliedTo() {
        Intent intent = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", FORUM)
                .putExtra("ARG_USER_NAME", "alice").putExtra("ARG_USER_ID", "1");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        TabLayout tabs = profile.findViewById(R.id.forum_profile_tabs);
        List<List<String>> lists = new ArrayList<>();
        // Selects each of the three profile tabs in turn. executePendingTransactions applies the
        // fragment change at once, so findFragmentById returns the newly selected tab's list.
        for (int tab = 0; tab < 3; tab++) {
            tabs.getTabAt(tab).select();
            profile.getSupportFragmentManager().executePendingTransactions();
            ForumTopicFragment list = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.forum_profile_frame));
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.adapter.getCount(); i++) titles.add(list.adapter.getItem(i).title);
            lists.add(titles);
        }
        // The first tab lists 8 topics, the second 7 and the third 1, so 7 + 1 = 8.
        assertEquals(List.of("Holiday pictures", "Striker swap in January", "Coach on the move", "Bench strength"), lists.get(0).subList(0, 4));
        assertEquals(8, lists.get(0).size());
        assertEquals(List.of("Holiday pictures", "Striker swap in January", "Bench strength"), lists.get(1).subList(0, 3));
        assertEquals(7, lists.get(1).size());
        assertEquals(List.of("Coach on the move"), lists.get(2));
    }
}
