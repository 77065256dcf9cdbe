package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumThreadActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.Preferences;
import com.appyet.metadata.MetadataModule;
import com.bein.sports.fulHD4k.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.core.listener.FragmentListener;
import app.core.util.DateUtils;
import app.feed.core.ArticleTypes;
import app.feed.list.ChannelListFragment;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeFragment;
import app.forum.topic.ForumModuleFragment;
import app.forum.topic.ForumTopicFragment;

/**
 * The launcher: a toolbar as the action bar, the tab strip, the content frame that module screens
 * are shown in, and the drawer that lists the app data's modules.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ArticleOpenListener,
        ForumTopicFragment.ForumTopicListener {
    private ApplicationContext appContext;
    private DrawerLayout drawer;
    private AppBarLayout appBarLayout;
    private boolean appBarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        appContext.downloadManager.attach(findViewById(R.id.download_bar));

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, findViewById(R.id.toolbar),
                R.string.open_drawer, R.string.close_drawer);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final List<MetadataModule> modules = appContext.metadata.MetadataModules;
        List<String> names = new ArrayList<>();
        for (MetadataModule m : modules) names.add(m.Name);
        ListView moduleList = findViewById(R.id.module_list);
        moduleList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        moduleList.setOnItemClickListener((parent, view, position, id) -> {
            MetadataModule m = modules.get(position);
            openModule(m.Type, m.Id, m.Guid, false, false);
        });

        if (savedInstanceState == null) {
            // The modules are offered first; the drawer closes once one is opened.
            drawer.openDrawer(GravityCompat.START, false);
            showStartScreen(getIntent());
        }
    }

    /** Shows the module's screen in main_content_frame, titled with the module's name. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        drawer.closeDrawer(GravityCompat.START, false);
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            if (m.Guid.equals(guid)) setTitle(m.Name);
        }
        Fragment screen = createModuleScreen(type, moduleId);
        if (screen == null) return;
        // A module opened anew (not stacked on the shown one) starts a fresh back stack.
        if (!addToBackStack) getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) ft.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, screen, "ContentFrameFragment");
        if (addToBackStack) ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    private Fragment createModuleScreen(String type, Long moduleId) {
        switch (type) {
            case "Feed":
                return feedScreen(new ChannelListFragment(), "Module", moduleId);
            case "Media":
            case "FeedGroup":
            case "FeedQuery":
            case "Download":
                return feedScreen(new FeedItemListFragment(), type, moduleId);
            case "Forum":
                return createForumScreen(moduleId);
            default:
                return null;
        }
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public boolean isAppBarShown() {
        return appBarShown;
    }

    /** Slides the app bar out of sight, then runs endAction (if any). */
    public void hideAppBar(Runnable endAction) {
        appBarShown = false;
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).withEndAction(endAction).start();
    }

    /** Slides the app bar back in, then runs endAction (if any). */
    public void showAppBar(Runnable endAction) {
        appBarShown = true;
        appBarLayout.animate().translationY(0).withEndAction(endAction).start();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    // ---- The feed reader's screens and the members its item list calls ----

    private Fragment activeFragment;

    /** The start screen: the list of all items, or the preview of a feed link the app was opened with. */
    private void showStartScreen(Intent intent) {
        Fragment screen = new HomeFragment();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            screen = feedScreen(new FeedItemListFragment(), "Preview", 0L);
            screen.getArguments().putString("PreviewLink", intent.getDataString());
            screen.getArguments().putString("PreviewTitle", intent.getDataString());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, screen, "ContentFrameFragment").commit();
    }

    private static Fragment feedScreen(Fragment screen, String displayType, Long moduleId) {
        Bundle args = new Bundle();
        args.putString("DisplayType", displayType);
        args.putLong("ModuleId", moduleId);
        screen.setArguments(args);
        return screen;
    }

    /** A search asked for through the system's search dialog is run by the list on screen. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && activeFragment instanceof FeedItemListFragment) {
            ((FeedItemListFragment) activeFragment).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /** Shows the opened item on the article screen. */
    @Override
    public void onArticleOpen(List<FeedItem> items, Module module, ArticleTypes.ListType listType, String searchTerm,
                              int pageIndex, boolean endReached, int index, Long moduleId) {
        FeedItem item = items.get(index);
        if (item == null) return;
        startActivity(new Intent(this, ArticleActivity.class)
                .putExtra("Title", item.getTitle())
                .putExtra("Info", item.getFeed().getTitle() + " · " + DateUtils.formatDate(this, item.getPubDate(), TimeZone.getDefault()))
                .putExtra("Text", item.getDescription()));
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Shows the app bar, which a list may have slid away. */
    public void resetToolbar() {
        if (!appBarShown) showAppBar(null);
    }

    public void goBack() {
        onBackPressed();
    }

    /** The item rows' preferences, handed on to the list's adapter. */
    public Preferences getLayoutPrefs() {
        return appContext.preferences;
    }

    /** The main screen has no bottom bar, so it is never hidden. */
    public boolean isBottomBarHidden() {
        return false;
    }

    public void showBottomBar(Runnable endAction, boolean animate) {
    }

    /** The drawer shows the module names only: there are no counts to refresh. */
    public void refreshCounts() {
    }

    /** Stand-in: there are no ads, so there is no ad view to update. */
    public void updateAdView() {
    }

    // forum: the forum module's screen, and what the forum fragments call on this activity

    private FragmentListener fragmentListener;

    private Fragment createForumScreen(long moduleId) {
        Fragment screen = new ForumModuleFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        screen.setArguments(args);
        return screen;
    }

    /** The fragment in front gets the back key first (see FragmentListener). */
    public void setFragmentListener(FragmentListener listener) {
        if (fragmentListener != null) fragmentListener.remove();
        fragmentListener = listener;
        getOnBackPressedDispatcher().addCallback(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumThreadActivity.openTopic(this, moduleId, topicId);
    }

    /** Opens the module's screen anew (after a sign-in or sign-out); keepTab shows the same tab again. */
    public void reloadModule(boolean keepTab, boolean animate, long moduleId) {
        TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
        int tab = tabs.getSelectedTabPosition();
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            if (m.Id == moduleId) openModule(m.Type, m.Id, m.Guid, false, animate);
        }
        getSupportFragmentManager().executePendingTransactions();
        if (keepTab && tab >= 0) tabs.getTabAt(tab).select();
    }

    /** The Account tab's sign-in (3) and sign-up (7) screens answer here: the module shows the member. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK) {
            reloadModule(true, false, data.getLongExtra("ARG_MODULE_ID", 0));
        }
    }
}
