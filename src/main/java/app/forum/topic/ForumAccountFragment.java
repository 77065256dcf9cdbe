/*
 * Shows a forum module's account screen as two cards: one of account actions picked from the
 * signed-in state and the forum's supported features, and one of forum-wide links.
 * onActivityCreated reads the module id, looks up the shared ForumInfo, hides both host views and
 * starts LoadAccountTask. That task loads config and the current user off the main thread, then
 * builds fresh cards from forumData and fades out the progress bar. The refresh item, result code
 * 111 and sign-out outside MainActivity all rerun the same task. Each row and a submitted search
 * query open a forum activity that carries ARG_MODULE_ID.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.data.forum.ForumInfo;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own SearchView listener, so setupSearchView can register it directly.
 * moduleId, forumData and appContext are shared by every nested card and task: appContext is set
 * in onCreate and forumData in onActivityCreated, and both must be set before any card or task
 * runs.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Application object cast in onCreate; it gives access to forumStore, settings and
     * themeManager everywhere below.
     */
    public ApplicationContext appContext;
    public SearchView searchView;
    /**
     * Kept so onQueryTextSubmit can collapse the expanded search view; it stays null until the
     * options menu is created.
     */
    public MenuItem searchItem = null;
    /**
     * Module state taken from forumStore; cards read its flags and user each time they are built,
     * and sign-out sets its user to null.
     */
    public ForumInfo forumData;
    /**
     * Host views in the activity layout; hidden until the first load finishes, then given a newly
     * built card on every load.
     */
    public CardViewNative accountCard, forumCard;
    /**
     * Most recently started load; refresh checks it so that taps during a running load don't start
     * a second one.
     */
    public LoadAccountTask loadTask;
    public long moduleId;

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing the expanded action view puts the toolbar back to its normal state after the
        // search activity starts.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment needs an arguments Bundle with ARG_MODULE_ID; getLong yields 0 when the key
        // is absent.
        Bundle bundle = getArguments();
        moduleId = bundle.getLong("ARG_MODULE_ID");

        forumData = appContext.forumStore.getForumInfo(moduleId);

        // The cards sit in the activity's layout, not this fragment's view, so they are found
        // through getActivity(); hiding them keeps empty frames off screen until LoadAccountTask
        // fills them.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load starts once forumData and both host views are in place, since
        // onPostExecute needs all of them.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; any other result is passed to the superclass
        // and otherwise ignored.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the host call onCreateOptionsMenu for this fragment, which adds the refresh and
        // search items.
        setHasOptionsMenu(true);

        // The cast works only when the app's Application subclass is ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is hidden when neither a guest nor the current user may search, or when the
            // host isn't MainActivity. Example: on a forum without guest search, a signed-out user
            // sees no search item; once signed in and hosted by MainActivity, the item is shown.
            if ((forumData.isGuestSearchSupported() == false && forumData.isSignedIn() == false)
                    || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();
                // Icons are tinted for contrast with the action bar: white when the computed
                // foreground color for ActionBarBgColor is white, grey600 otherwise.
                int iconColor = ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor);
                if (iconColor == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshItem, R.color.white);
                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(appContext, searchItem, R.color.grey600);
                }
            }
        } catch (Exception ex) {
            // Any failure while setting up the items is logged rather than thrown, so building the
            // menu does not crash the fragment.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The layout is picked by theme. It is inflated with no parent, so the root comes back
        // unattached and the fragment manager adds it to the container.
        if (appContext.themeManager.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh starts a new load only if none exists or the last one has finished; a
                // tap during a running load is ignored.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }

        // The superclass returns false by default, so the menu framework still sees the item as
        // not consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the menu visible again each time the fragment resumes, so its items show even if
        // they were hidden earlier.
        this.setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // Skipped when the fragment has no view, which is the case before onCreateView or
            // after its view is destroyed. HideProgressListener hides the bar when the fade ends.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Needs searchView already taken from the menu item. It sets up a collapsed-by-default field
     * with locale text direction, and uses the host activity's searchable config when one is
     * available.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // getSearchableInfo returns null when the activity declares no searchable metadata,
            // and in that case the view simply gets no searchable config.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);

            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // Called from LoadAccountTask.onPreExecute. It does not check getView, so a missing
            // view ends in the catch and is only logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Card of account actions built from forumData when init() runs. A new one is built on every
     * load, so its rows match the sign-in state at that moment.
     */
    public class AccountLinksCard extends CardWithList {

        public List<ListObject> items;

        public AccountLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme; both layouts must provide row_label, row_value and
            // icon for setupChildView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            // Shows the user's name and avatar only when signed in with a non-empty name.
            // Otherwise the title is the generic account string and avatarUrl stays null, so the
            // header shows the default avatar.
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            if (forumData.isSignedIn() && TextUtils.isEmpty(forumData.user.userName) == false) {
                header.setTitle(forumData.user.userName);
                header.avatarUrl = forumData.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        /**
         * Rows come in a fixed order. Signed out gives SIGNIN, plus SIGNUP if sign-up is
         * supported; signed in gives MESSAGE and CONVERSATION when supported, then PROFILE and
         * SIGNOUT. Example: a signed-in user on a forum with messages but no conversations gets
         * MESSAGE, PROFILE, SIGNOUT. The key strings must match those in the click handler.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            if (forumData.isSignedIn() == false) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.sign_in);
                item.key = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumData.isSignedIn() == false && forumData.isSignUpSupported() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.sign_up);
                item.key = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumData.isSignedIn() == true && forumData.isMessageSupported() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.messages);
                item.key = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (forumData.isSignedIn() == true && forumData.isConversationSupported() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.conversations);
                item.key = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (forumData.isSignedIn() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.profile);
                item.key = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumData.isSignedIn() == true) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.label = getString(R.string.sign_out);
                item.key = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        /**
         * Fills a recycled row from its AccountLinkItem, setting every field, so no leftover
         * content from a previous item remains.
         */
        @Override
        public View setupChildView(int position, ListObject object, View view, ViewGroup parent) {
            TextView label = view.findViewById(R.id.row_label);
            TextView value = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);
            AccountLinkItem linkItem = (AccountLinkItem) object;
            label.setText(linkItem.label);
            value.setText(linkItem.value);
            icon.setImageResource(linkItem.iconRes);
            // The icon is tinted with the value text's color, so its color follows whichever
            // themed row layout was inflated.
            icon.setColorFilter(value.getCurrentTextColor());
            return view;
        }

        /**
         * Left empty: the header and rows from the two overrides above are all the card needs.
         */
        @Override
        public void initCard() {

        }

        /**
         * Row model: key chooses the action on click, while label and iconRes fill the row.
         */
        public class AccountLinkItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String key;


            /**
             * The listener is attached in the constructor, so every row is clickable as soon as it
             * is created.
             */
            public AccountLinkItem(Card parentCard) {
                super(parentCard);
                registerClickListener();
            }

            public final void registerClickListener() {
                setOnItemClickListener(new OnItemClickListener() {

                    // Dispatches on the row's key string. Every branch passes moduleId so the
                    // opened activity works on the same forum; a key with no matching branch does
                    // nothing.
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        AccountLinkItem item = (AccountLinkItem) object;
                        if (item.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PROFILE")) {
                            // Sign-in is checked again at click time because the card may be older
                            // than the current session. The user's name and id choose whose
                            // profile opens.
                            if (forumData.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumData.user.userName);
                                intent.putExtra("ARG_USER_ID", forumData.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            // Sign-in and sign-up are started through the activity with request
                            // codes 3 and 7, so their results go to the activity's
                            // onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing no just closes the
                            // dialog and changes nothing.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Drop the session and the stored credentials
                                            forumData.user = null;
                                            // Clearing the saved name and password stops the next
                                            // LoadAccountTask from signing back in, since that
                                            // task logs in with stored credentials whenever there
                                            // is no session.
                                            appContext.settings.setForumUserName(forumData, null);
                                            appContext.settings.setForumPassword(forumData, null);
                                            // The server logout and the session clearing run in
                                            // the background in LogoutTask.
                                            LogoutTask task = new LogoutTask();
                                            task.execute();
                                            // MainActivity rebuilds the module's screens; another
                                            // host reloads the cards.
                                            if (getActivity() instanceof MainActivity) {
                                                ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                            } else {
                                                loadTask = new LoadAccountTask();
                                                loadTask.execute();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Header with an avatar and a title, built from the shared header layout.
         */
        public class AccountHeaderCard extends CardHeader {

            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Each view is filled only if the layout has it. The old controller is passed along so
             * Fresco can reuse it when the header is bound again, and animated images stay paused.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        try {
                            // With no avatar URL, the theme's default avatar resource is loaded;
                            // otherwise the URL is parsed and fetched.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    iconView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(iconView.getController()).build());
                                } else {
                                    iconView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(iconView.getController()).build());
                                }
                            } else {
                                iconView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(iconView.getController()).build());
                            }
                        } catch (Exception ex) {
                            // Image errors are only logged, so the title below is still set.
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        // mTitle holds the value passed to setTitle in initCardHeader.
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Card of forum-wide links; its rows depend only on the forum's supported features, never on
     * sign-in.
     */
    public class ForumLinksCard extends CardWithList {

        public List<ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        /**
         * Rows are PEOPLE then STATISTICS, each added only if supported; a forum with neither gets
         * an empty list.
         */
        @Override
        public List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            if (forumData.isPeopleSupported() == true) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.label = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (forumData.isStatisticsSupported() == true) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.label = getString(R.string.statistics);
                item.key = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        /**
         * Same row binding as the account card: the icon takes the themed color of the value text.
         */
        @Override
        public View setupChildView(int position, ListObject object, View view, ViewGroup parent) {
            TextView label = view.findViewById(R.id.row_label);
            TextView value = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);
            ForumLinkItem linkItem = (ForumLinkItem) object;
            label.setText(linkItem.label);
            value.setText(linkItem.value);
            icon.setImageResource(linkItem.iconRes);
            icon.setColorFilter(value.getCurrentTextColor());
            return view;
        }

        @Override
        public void initCard() {

        }

        /**
         * Row model for the forum card; key is compared in the click handler.
         */
        public class ForumLinkItem extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String key;


            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                registerClickListener();
            }

            public final void registerClickListener() {
                setOnItemClickListener(new OnItemClickListener() {

                    // Handles STATISTICS and PEOPLE, the two keys that initChildren creates.
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
                        ForumLinkItem item = (ForumLinkItem) object;
                        if (item.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Uses the same header layout as AccountHeaderCard.
         */
        public class ForumHeaderCard extends CardHeader {

            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Unlike the account header there is no default image: an empty avatarUrl hides the
             * icon view completely.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            try {
                                iconView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(iconView.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);
                    if (titleView != null) {
                        titleView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets everything the cards need. In the background it loads config and the current user; on
     * the main thread it puts fresh cards into the host views.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        /**
         * Returns false only if a step throws. onPostExecute does not read the result and builds
         * the cards from whatever state forumData holds.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only when missing, so later loads skip this step once it is
                // present.
                if (forumData.config == null) {
                    appContext.forumStore.loadConfig(moduleId);
                }

                // If a user is already loaded, both network steps are skipped and a refresh while
                // signed in just rebuilds the cards.
                if (forumData.user == null) {
                    // Sign in with the stored credentials when there is no session yet
                    if (appContext.forumStore.hasSession() == false) {
                        String username = appContext.settings.getForumUserName(forumData);
                        String password = appContext.settings.getForumPassword(forumData);
                        appContext.forumStore.login(username, password);
                    }

                    // Runs after the optional login, so the user is loaded under a session
                    // whenever one could be set up.
                    appContext.forumStore.loadCurrentUser(moduleId);
                }

                return true;

            } catch (Exception ex) {
                // Failures are logged and reported as false instead of escaping the background
                // thread.
                ErrorLogger.log(ex);
                return false;
            }
        }

        /**
         * No progress is published; the progress bar is simply shown and then faded out.
         */
        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {

            // The fragment may have been detached while the task ran; getString, used while
            // building the cards, throws on a detached fragment.
            if (!isAdded())
                return;

            // Cards are built with the application context. init() builds the header and rows,
            // after which the card is placed in the host view.
            AccountLinksCard accountCard = new AccountLinksCard(appContext);
            accountCard.init();
            // A host view with no card yet gets setCard; later loads use replaceCard to swap in
            // the new card.
            if (ForumAccountFragment.this.accountCard.getCard() == null) {
                ForumAccountFragment.this.accountCard.setCard(accountCard);
            } else {
                ForumAccountFragment.this.accountCard.replaceCard(accountCard);
            }

            ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);

            ForumLinksCard forumCard = new ForumLinksCard(appContext);
            forumCard.init();
            if (ForumAccountFragment.this.forumCard.getCard() == null) {
                ForumAccountFragment.this.forumCard.setCard(forumCard);
            } else {
                ForumAccountFragment.this.forumCard.replaceCard(forumCard);
            }

            ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);

            // The progress bar fades out only after both cards are visible.
            fadeOutProgress();
        }

    }

    /**
     * Background logout started from the sign-out confirmation.
     */
    public class LogoutTask extends BackgroundTask<Void, Void, Void> {

        public boolean success;

        @Override
        public void onPreExecute() {

        }

        /**
         * The session is cleared after the logout call whether it returns true or false; that
         * result is kept in success.
         */
        @Override
        public Void doInBackground(Void... params) {
            success = appContext.forumStore.logout(moduleId);
            appContext.forumStore.clearSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        /**
         * The card reload after sign-out is started by the dialog handler, not here.
         */
        @Override
        public void onPostExecute(Void result) {

            try {
                // Returns early when the fragment is detached; the attached case does nothing more
                // either.
                if (!isAdded())
                    return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    /**
     * Hides the bar when the fade-out animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
