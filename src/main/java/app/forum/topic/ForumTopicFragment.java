/*
 * Shows a paged list of forum topics for one module, with optional sub-forum rows above them, and
 * lets the user open, share and subscribe to topics or start a new one. onActivityCreated reads
 * the arguments, adds a spacer header and a loading footer, wires the click, scroll and button
 * listeners, and starts the first LoadTopicsTask. Each task fetches page + 1 for the current
 * displayMode from appContext.forumStore in the background and, on success, appends ForumListItem
 * rows to ForumTopicAdapter. Scrolling to the end, swipe refresh, the refresh menu item and a
 * new-topic result all drive later loads through the shared fields page, hasMore, loading and
 * loadTask. SubscribeTask flips a topic's subscription on the server and restores the flag when
 * the call fails.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.bein.sports.fulHD4k.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.api.ForumApi;
import app.core.api.ForumApi.ActionResult;
import app.core.api.result.ListResult;
import app.core.common.BackgroundTask;
import app.core.common.BackgroundTask.TaskStatus;
import app.core.common.ColorBlender;
import app.core.common.IconTinter;
import app.core.constants.AppConstants.AnalyticsEvent;
import app.core.constants.AppConstants.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumListItem.ListItemType;
import app.core.data.forum.ForumSummary;
import app.core.data.forum.TopicSummary;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own swipe-refresh, scroll-callback and search listener, so the setup code
 * passes this to each widget. The host activity must implement ForumTopicListener, which onAttach
 * checks. Opening a forum needs a parent fragment, because the new fragment is placed through the
 * parent's child fragment manager.
 */
public class ForumTopicFragment extends androidx.fragment.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener
{
    /**
     * Application-wide services such as the forum store, theme manager, settings and analytics. It
     * is set in onCreate, and the setup code, the menus and both tasks use it, so none of them may
     * run before onCreate.
     */
    public ApplicationContext appContext;
    public Module module;
    /**
     * Read from ARG_MODULE_ID and passed to every store call and to every activity this fragment
     * starts.
     */
    public long moduleId;
    public View headerView;
    /**
     * Number of header views in the list, either 0 or 1. ListView positions count the header and
     * adapter indices do not, so position - headerCount turns one into the other. For example,
     * with the spacer header, list position 3 is adapter item 2.
     */
    public int headerCount;
    public ObservableListView listView;
    public ForumTopicAdapter adapter;
    public TextView emptyView;
    public ForumTopicListener listener;
    /**
     * Bound to the looper of the thread that creates the fragment. It is used only to stop the
     * swipe indicator after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * True while another page may still exist. It is cleared when a page returns fewer than
     * pageSize topics, or when a mode loads its whole list in one call. While it is false,
     * onScroll requests nothing and the loading footer is removed. Each reset path sets it back to
     * true and re-adds the footer.
     */
    public boolean hasMore = true;
    /**
     * Set from onPreExecute until the request's result is in.
     */
    public boolean loading = false;
    /**
     * Loading row at the end of the list. It is inflated only when hasMore is true during setup,
     * and it is removed once paging ends.
     */
    public View footerView;
    /**
     * Index of the last page that loaded successfully; -1 means none has loaded. A task asks for
     * page + 1, and only a successful onPostExecute advances page, so a failed request is repeated
     * for the same page. For example, after two pages page is 1 and the next request asks for page
     * 2.
     */
    public int page = -1;
    /**
     * Number of topics asked for per request. A reply shorter than this ends paging.
     */
    public int pageSize = 20;
    public int offset = 0;
    /**
     * Latest load task. It is null only until onActivityCreated starts the first one. The refresh
     * menu item and swipe refresh replace it only once its status is FINISHED.
     */
    public LoadTopicsTask loadTask;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public MainActivity mainActivity;
    /**
     * Cached forum state for the module: sign-in status, capabilities, the forum tree and the
     * current user. LoadTopicsTask loads the tree and the user when they are missing.
     */
    public ForumInfo forumData;
    /**
     * Chooses which store call loads topics. Only Browse mode shows the new-topic menu item and
     * the floating button.
     */
    public DisplayMode displayMode;
    /**
     * Forum whose topics are listed. It stays null when ARG_FORUM_ID is not among the arguments.
     */
    public String forumId;
    public FloatingActionButton fab;
    /**
     * Whether the floating button may appear at all. onCreateOptionsMenu sets it from displayMode,
     * and the scroll handler checks it before hiding or showing the button.
     */
    public boolean showFab = false;
    /**
     * userName and userId pick the user whose topics the Participated, StartedBy and RepliedBy
     * modes load. searchQuery feeds Search mode.
     */
    public String userName;
    public String userId;
    public String searchQuery;
    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * Does the view wiring once the host activity exists. It resolves the module and forum state,
     * builds the header and footer, and hooks up clicks, scrolling and the floating button. It
     * then either starts the first load or, when a finished task already exists, re-attaches the
     * adapter that task built. Any exception is logged and leaves the remaining setup undone.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        try
        {
            // getArguments must return a bundle. Without one this line throws, the outer catch
            // logs the exception, and nothing else is set up.
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.feedDao.getModule(moduleId);
            forumData = appContext.forumStore.getForumInfo(moduleId);
            // A null display mode matches no branch in LoadTopicsTask, so no topics are fetched
            // and the empty view is shown.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID"))
            {
                forumId = args.getString("ARG_FORUM_ID");
            }


            // find views
            View v = getView();
            // The views come from the layout inflated in onCreateView, so getView must already
            // return it here.
            emptyView = v.findViewById(R.id.empty);
            listView = v.findViewById(R.id.list);

            // Only MainActivity and ForumSearchActivity get a spacer header. Its height is the
            // action bar height plus 54 dp under MainActivity, or plus 4 dp under
            // ForumSearchActivity, and it pushes the first row down by that much.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)
            {
                headerCount = 1;
                int padding = 0;
                if (getActivity() instanceof MainActivity)
                {
                    padding = 50;
                }
                padding += 4;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, padding)));
                // The minimum height keeps at least the action bar height even if the layout
                // params are changed.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);

                listView.addHeaderView(headerView);

            }
            // Drag directions go to onUpOrCancelMotionEvent, which hides or shows the floating
            // button and, under MainActivity, the app bar.
            listView.setScrollViewCallbacks(this);

            fab = v.findViewById(R.id.float_action_button);

            // The theme's color string is parsed for the normal state. The pressed state uses the
            // same color passed through ColorBlender.blendColor with 0.2. A malformed string is
            // only logged, and the button keeps its default colors.
            try
            {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorBlender.blendColor(
                        Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor)
                        , 0.2));
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }

            // Applies whatever showFab holds at this point. onCreateOptionsMenu sets showFab from
            // displayMode and shows or hides the button itself.
            if (showFab)
            {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            }
            else
            {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Without a sign-in, the tap opens ForumSignInActivity through the application
            // context, so no result comes back here. When signed in, it opens
            // ForumNewTopicActivity with request code 4; its RESULT_FIRST_USER reply makes
            // onActivityResult reload the list.
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!forumData.isSignedIn())
                    {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // setup list view
            listView.setVisibility(View.GONE);
            // Both the list and the empty view start hidden. A later step decides which one to
            // show: either a task's onPostExecute or the re-attach branch below.
            emptyView.setVisibility(View.GONE);
            // A long-press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            // The empty text takes the main text color of the current light or dark theme.
            if (appContext.themeManager.isDarkTheme())
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else
            {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Rows are dispatched by their type: forum rows open that forum, and every other row
            // opens as a topic. Both helpers take adapter indices, which is why headerCount is
            // subtracted.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
                {
                    ForumListItem item = (ForumListItem) adapterView.getItemAtPosition(position);
                    if (item.type == ListItemType.Forum)
                    {
                        openForum(position - headerCount);
                    }
                    else
                    {
                        openTopic(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Once paging has ended, reaching the bottom requests nothing.
                    if (!hasMore)
                    {
                        return;
                    }
                    // The end is reached when the last visible row is the last row, footer
                    // included. For example, 25 rows in total, first visible row 18 and 7 visible
                    // rows give 18 + 7 = 25, so the next page is requested.
                    if ((visibleItemCount > 0) && (totalItemCount > 0) && (firstVisibleItem + visibleItemCount == totalItemCount))
                    {
                        if (!loading)
                        {
                            // A new page is requested only when the previous task has finished.
                            // loading is cleared when a request's result is in, so both guards
                            // must pass before another request goes out.
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                            {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                public void onScrollStateChanged(android.widget.AbsListView view, int scrollState)
                {
                }
            });

            // The footer is added before any adapter is set, because ListView on older platform
            // levels rejects header and footer views added after setAdapter. Like the header, it is
            // clickable, so taps on it never reach the item click listener.
            if (hasMore)
            {
                // The footer is inflated with the list as its parent, so its layout params fit the
                // list, but it is not attached until addFooterView.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // reload if needed
            if (loadTask != null)
            {
                // loadTask exists here only if this instance already ran a load before this call.
                // A task that is still running fills the list itself in onPostExecute, so only a
                // finished one is handled here. Its adapter is set again, and the list or the
                // empty view is shown according to the row count. With no adapter at all, the
                // empty view is shown.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (adapter != null)
                    {
                        if (adapter.getCount() > 0)
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // First setup of this instance: load page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is used only for ForumNewTopicActivity. RESULT_FIRST_USER from it
        // reloads the list from the first page.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER)
        {
            // refresh
            {
                // Same reset as the refresh paths. The rows are dropped, both views are hidden
                // until the new page arrives, page goes back to -1 so the next request is page 0,
                // and a new task starts.
                if (adapter != null)
                {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                // The footer needs adding back only when paging had ended, because onPostExecute
                // removes it as soon as hasMore turns false. While hasMore is true it is still
                // attached.
                if (!hasMore) listView.addFooterView(footerView);
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();

            }
        }
    }


    /**
     * Binds the host as the ForumTopicListener that openTopic calls. A host that does not
     * implement it fails at once with a ClassCastException carrying the activity's description.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (ForumTopicListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Context menu selections can be offered to several fragments in turn. Only a fragment whose
     * user-visible hint is set handles them; the others return false so the event moves on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (getUserVisibleHint())
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try
            {
                if (item.getItemId() == R.id.menu_toggle_subscribe)
                {
                    // toggleSubscribe takes the raw list position and subtracts headerCount
                    // itself, because it also needs the on-screen row view. shareTopic takes an
                    // adapter index directly.
                    toggleSubscribe(info.position);
                    return true;
                }
                else if (item.getItemId() == R.id.menu_share)
                {
                    shareTopic(info.position - headerCount);
                    return true;
                }
                // the jump actions are consumed without further handling
                else if (item.getItemId() == R.id.menu_jump_to_original_post)
                {
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_first_unread)
                {
                    return true;
                }
                else if (item.getItemId() == R.id.menu_jump_to_most_recent)
                {
                    return true;
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
            // Unmatched items, and items whose handling threw, fall through to the default
            // handling.
            return super.onContextItemSelected(item);
        }
        return false;
    }

    /**
     * setHasOptionsMenu makes the fragment's menu callbacks run. mainActivity stays null for any
     * other host, which turns off app bar hiding in onUpOrCancelMotionEvent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity)
        {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Titles the menu with the pressed row's title, turning the list position into an adapter
     * index first. A null title leaves the header unset. The subscribe entry is hidden unless the
     * user is signed in. Any exception is logged and may leave the menu partly built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null)
            {
                menu.setHeaderTitle(title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumData.isSignedIn())
            {
                item.setVisible(false);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the action bar menu. Search is offered when the user is signed in or the forum allows
     * guest search, but only under MainActivity, where its SearchView is also wired; other hosts
     * hide it. Browse mode shows the new-topic item and the floating button, and every other mode
     * hides both.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try
        {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchConfig.getMode() == 1)
            {
                searchMenuItem.setVisible(true);
            }

            if (forumData.isSignedIn() || forumData.isGuestSearchSupported())
            {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity)
                {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                }
                else
                {
                    searchMenuItem.setVisible(false);
                }
            }
            else
            {
                searchMenuItem.setVisible(false);
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);

            // showFab is kept in step with the button here, so later scroll handling never brings
            // back a button this mode hides.
            if (displayMode == DisplayMode.Browse)
            {
                newThreadItem.setVisible(true);
                showFab = true;
                fab.show(false);
            }
            else
            {
                newThreadItem.setVisible(false);
                showFab = false;
                fab.hide(false);
            }

            // Icons are tinted white on any action bar color other than white, and grey600 on a
            // white bar, so they stay readable against the background.
            int actionBarBgColor = ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (actionBarBgColor != Color.WHITE)
            {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.white);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThreadItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            }
            else
            {
                menuRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuRefresh, R.color.grey600);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newThreadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }


            // The subscribe entry, if the menu resource has one, is hidden in the options menu;
            // subscribing is offered from the row context menu.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflates the card layout that holds the swipe container, list, empty text, progress bar and
     * floating button, which onViewCreated and onActivityCreated look up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.forum_topic_card, null);

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * New thread follows the same sign-in or new-topic path as the floating button. Refresh runs
     * only when no load is in progress. In Subscribed mode it first clears the stored subscription
     * data, then resets paging and loads page 0. The result of super is returned for every item,
     * including the two handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread)
        {
            if (!forumData.isSignedIn())
            {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        }
        else if (itemId == R.id.menu_refresh)
        {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                if (displayMode == DisplayMode.Subscribed)
                {
                    appContext.forumStore.clearSubscribed(moduleId);
                }
                if (adapter != null)
                {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;
                if (!hasMore) listView.addFooterView(footerView);
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Refresh is enabled every time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records a screen view for analytics. When the host has an app bar search field, a tap on it
     * expands the search action. The field is shown only when searchConfig mode is 2 and hidden
     * otherwise.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        appContext.analytics.trackScreen(AnalyticsEvent.FeedArticleView);

        TextView appBarSearch = getActivity().findViewById(R.id.app_bar_search);
        if (appBarSearch != null)
        {
            appBarSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.searchConfig.getMode() == 2)
            {
                appBarSearch.setVisibility(View.VISIBLE);
            }
            else
            {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Sets up swipe-to-refresh with this fragment as the listener. The spinner's start and end
     * positions are the two dimension margins, each shifted down by the action bar height plus 50
     * dp. For example, with that shift called T, the spinner travels from T + start margin to T +
     * end margin. The list and the empty view are registered as the swipeable children.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        final int swipeOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);


        final int topOffset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0f);


        swipeRefresh.setProgressViewOffset(false, topOffset + swipeOffset, topOffset + swipeEnd);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // The container's background follows the theme, so the area around the list matches light
        // or dark mode.
        if (appContext.themeManager.isDarkTheme())
        {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        }
        else
        {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling. A search starts
     * only on submit.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        return false;
    }

    /**
     * Hands the query to ForumSearchActivity for this module instead of filtering this list. It
     * then collapses the expanded action view so the bar returns to its usual state. Returning
     * true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
        {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Called by the swipe gesture. The indicator is turned off after 1000 ms whether or not a load
     * starts. If a load is still running, the swipe does nothing else. Otherwise it does the same
     * reset and reload as the refresh menu item.
     */
    @Override
    public void onRefresh()
    {
        // stop the refresh indicator after a second
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask != null)
        {
            if (loadTask.getStatus() != TaskStatus.FINISHED)
            {
                return;
            }
        }
        if (displayMode == DisplayMode.Subscribed)
        {
            appContext.forumStore.clearSubscribed(moduleId);
        }
        if (adapter != null)
        {
            adapter.clear();
            adapter.notifyDataSetChanged();

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        page = -1;
        if (!hasMore) listView.addFooterView(footerView);
        hasMore = true;
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * Returning false lets the SearchView clear and collapse in its usual way.
     */
    @Override
    public boolean onClose()
    {
        return false;
    }

    @Override
    public void onDownMotionEvent()
    {

    }

    /**
     * Called when a drag ends, with its direction. UP hides the floating button and, under
     * MainActivity, the app bar and the download manager's view; DOWN shows them again. The
     * isHidden and isAppBarShown checks keep an animation from running again when the view is
     * already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {
        if (scrollState == ScrollState.UP)
        {
            if (showFab && !fab.isHidden())
            {
                fab.hide(true);
            }
        }
        else if (scrollState == ScrollState.DOWN)
        {
            if (showFab && fab.isHidden())
            {
                fab.show(true);
            }
        }

        if (mainActivity != null)
        {
            if (scrollState == ScrollState.UP)
            {
                if (mainActivity.isAppBarShown())
                {
                    mainActivity.hideAppBar(null);
                    appContext.downloadManager.hide();
                }
            }
            else if (scrollState == ScrollState.DOWN)
            {
                if (!mainActivity.isAppBarShown())
                {
                    mainActivity.showAppBar(null);
                    appContext.downloadManager.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {

    }

    /**
     * ArrayAdapter over ForumListItem rows with two view types, forum rows and topic rows. Row
     * views are reused per type, and each keeps a ViewHolder in its tag. textViewResourceId goes
     * only to ArrayAdapter. Topic rows inflate itemLayout, and forum rows inflate the theme's
     * forum browse card.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem>
    {
        public ApplicationContext appContext;
        public int itemLayout;
        public LayoutInflater inflater;

        public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int itemLayout)
        {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            // The inflater comes from the application context, so rows are inflated without the
            // activity's theme.
            this.inflater = (LayoutInflater) appContext.getSystemService(ApplicationContext.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The item type's ordinal is the view type. ListView requires it to be below
         * getViewTypeCount, which is 2. A reused convertView then comes from a row of the same
         * type, so its tag holds the matching holder.
         */
        @Override
        public int getItemViewType(int position)
        {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (getItemViewType(position) == ListItemType.Forum.ordinal())
            {
                try
                {
                    ViewHolder holder = null;
                    if (convertView == null)
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        }
                        else
                        {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.icon = convertView.findViewById(R.id.icon);
                        holder.title = convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    }
                    else
                    {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);

                    // Forum rows are dimmed with the footer color when the forum supports
                    // subscriptions, the user is signed in and the item has no new post; otherwise
                    // they get the title color. Both branches set a color, which a reused row
                    // needs so it does not keep the previous row's color.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        if (forumData.canSubscribe() && forumData.isSignedIn() && !item.hasNewPost)
                        {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else
                    {
                        if (forumData.canSubscribe() && forumData.isSignedIn() && !item.hasNewPost)
                        {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else
                        {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }

                    }
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
            }
            else
            {
                try
                {
                    ViewHolder holder = null;
                    if (convertView == null)
                    {
                        // itemLayout is the theme-specific topic card chosen when the adapter was
                        // built.
                        convertView = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);
                        holder.replyCount = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.replyBreaker = convertView.findViewById(R.id.breaker);
                        holder.likeCount = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.likeBreaker = convertView.findViewById(R.id.breaker3);
                        holder.viewCount = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.viewBreaker = convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleText = convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);

                    }
                    else
                    {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    // Topic titles are dimmed by the same read-state rule as forum rows; only the
                    // title is affected.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        if (forumData.canSubscribe() && forumData.isSignedIn() && !item.hasNewPost)
                        {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else
                    {
                        if (forumData.canSubscribe() && forumData.isSignedIn() && !item.hasNewPost)
                        {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else
                        {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // A reused row may still carry a deleted topic's strike-through, so the flag
                    // is both set and cleared. OR adds it, and AND with its complement removes it
                    // while leaving the other paint flags alone.
                    if (item.isDeleted)
                    {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else
                    {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);

                    // Author, counts, time and excerpt all take the theme's footer color.
                    if (appContext.themeManager.isDarkTheme())
                    {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else
                    {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to displayName to userName. When all
                    // three are null the text is cleared, so a reused row shows no stale name.
                    String author = item.authorName;
                    if (author == null)
                    {
                        author = item.displayName;
                    }

                    if (author == null)
                    {
                        author = item.userName;
                    }


                    if (author != null)
                    {
                        holder.topicAuthor.setText(author);
                    }
                    else
                    {
                        holder.topicAuthor.setText("");
                    }

                    // A count of zero or below hides both the number and its icon, and for likes
                    // the separator as well. The separators for replies and views are decided
                    // further down.
                    if (item.viewCount > 0)
                    {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }


                    if (item.replyCount > 0)
                    {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0)
                    {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeBreaker.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeBreaker.setVisibility(View.GONE);

                    }

                    // The time shown is the last reply's, or the post date when there is no reply
                    // date. A date from today shows only the time, and an older one only the date,
                    // both in the device's default time zone. With neither date the field stays
                    // visible but empty.
                    Date date = null;
                    if (item.lastReplyDate != null)
                    {
                        date = item.lastReplyDate;
                    }
                    else if (item.postDate != null)
                    {
                        date = item.postDate;
                    }
                    if (date != null)
                    {

                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(date, new Date()))
                        {
                            holder.topicTime.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        }
                        else
                        {
                            holder.topicTime.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    }
                    else
                    {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // A null or empty excerpt hides the line, so rows without one take less
                    // height.
                    if (item.shortContent != null && item.shortContent.length() > 0)
                    {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // The avatar loads from its URL through the drawee view. A null or empty URL
                    // shows the theme's default avatar, which also replaces a reused row's image.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0)
                    {
                        Uri imageUri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(imageUri);
                    }
                    else
                    {
                        if (appContext.themeManager.isDarkTheme())
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        }
                        else
                        {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // The closed, sticky and announcement icons are each set on both branches,
                    // because reused rows keep the previous row's visibility.
                    if (item.isClosed)
                    {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky)
                    {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement)
                    {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset and then chosen from how many of reply count, view
                    // count and time are visible. With three visible, both separators show. With
                    // two, replyBreaker shows only for replies plus views without the time; any
                    // other pair shows viewBreaker. topicTime is made visible in both date
                    // branches above, so hidden replies with shown views count 2 and show only
                    // viewBreaker. A count of 1 or 0 leaves both hidden.
                    holder.replyBreaker.setVisibility(View.GONE);
                    holder.viewBreaker.setVisibility(View.GONE);

                    // show separators between the visible reply count, view count and time
                    int visibleCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                    {
                        visibleCount = 1;
                    }
                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                    {
                        visibleCount++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                    {
                        visibleCount++;
                    }

                    if (visibleCount == 3)
                    {
                        holder.replyBreaker.setVisibility(View.VISIBLE);
                        holder.viewBreaker.setVisibility(View.VISIBLE);
                    }
                    else if (visibleCount == 2)
                    {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE)
                        {
                            holder.replyBreaker.setVisibility(View.VISIBLE);
                            holder.viewBreaker.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.replyBreaker.setVisibility(View.GONE);
                            holder.viewBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe icon tracks item.isSubscribed, which SubscribeTask changes
                    // before the server replies.
                    if (item.isSubscribed)
                    {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
            }
            // If binding throws, the exception is logged and the view is returned with whatever
            // was bound before the error.
            return convertView;
        }

        /**
         * Two types: forum rows and topic rows. ListView keeps a separate pool of reusable views
         * for each.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
    }

    /**
     * Holds a row's child views in its tag, so binding a reused row needs no repeated lookups.
     * Forum rows fill only title and icon; topic rows fill the other fields.
     */
    public class ViewHolder
    {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView replyBreaker;

        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView likeBreaker;

        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView viewBreaker;

        public ImageView subscribeIcon;

        public SimpleDraweeView userIcon;

        public TextView shortContent;
        public TextView topicTime;

        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleText;

        public TextView title;
        public ImageView icon;
    }

    /**
     * Implemented by the host activity. openTopic calls it with the module, forum and topic ids,
     * after storing the selected row in appContext.forumState.
     */
    public interface ForumTopicListener
    {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Loads one page in three steps. onPreExecute marks loading, doInBackground fetches page + 1
     * for the current displayMode into this task's fields, and onPostExecute merges them into the
     * adapter and advances page. success = false reports a failed ListResult from the store, while
     * a false result reports an exception in doInBackground.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean>
    {
        /**
         * Stays true unless a StartedBy or RepliedBy result sets it to false.
         */
        public boolean success = true;
        public String errorMessage;
        /**
         * Filled by doInBackground. Only page 0 fills forums (in Subscribed mode) and topStickies
         * and announcements (in Browse mode); on later pages they stay null.
         */
        public List<TopicSummary> topics;
        public List<ForumSummary> forums;
        public List<TopicSummary> topStickies;
        public List<TopicSummary> announcements;

        public void onPreExecute()
        {
            loading = true;
            // The progress bar shows only while the list is empty. Later pages rely on the footer
            // row instead.
            if (adapter == null || adapter.getCount() == 0)
            {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params)
        {
            try
            {
                // For example, page is -1 before the first load, so the first request asks for
                // page 0.
                int nextPage = page + 1;

                // The forum tree and user are loaded on the first request that finds them missing.
                // Without a session, the stored user name and password are used to sign in before
                // the user is loaded.
                if (forumData.forumTree == null)
                {
                    appContext.forumStore.loadForums(moduleId);
                }

                if (forumData.user == null)
                {
                    if (!appContext.forumStore.hasSession())
                    {
                        String userName = appContext.settings.getForumUserName(forumData);
                        String password = appContext.settings.getForumPassword(forumData);
                        appContext.forumStore.login(userName, password);
                    }
                    appContext.forumStore.loadCurrentUser(moduleId);
                }

                // Browse mode fetches sticky (TOP) and announcement (ANN) topics only with the
                // first page, using the same page index and size. It then fetches the forum's
                // normal topics.
                if (displayMode == DisplayMode.Browse)
                {
                    if (nextPage == 0)
                    {
                        topStickies = appContext.forumStore.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcements = appContext.forumStore.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumStore.getTopics(moduleId, forumId, nextPage, pageSize, "");
                }
                else if (displayMode == DisplayMode.Subscribed)
                {
                    // Subscribed mode loads topics page by page. On the first page it also
                    // refreshes the stored subscriptions and takes the subscribed forums, which
                    // onPostExecute lists above the topics.
                    topics = appContext.forumStore.getSubscribedTopics(moduleId, nextPage, pageSize);
                    if (nextPage == 0)
                    {
                        appContext.forumStore.refreshSubscribed(moduleId);
                        forums = appContext.forumStore.getSubscribedForums(moduleId);
                    }
                }
                else if (displayMode == DisplayMode.Participated)
                {
                    topics = appContext.forumStore.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);
                }
                else if (displayMode == DisplayMode.Unread)
                {
                    topics = appContext.forumStore.getUnreadTopics(moduleId, nextPage, pageSize);
                }
                else if (displayMode == DisplayMode.Timeline)
                {
                    topics = appContext.forumStore.getTimelineTopics(moduleId, nextPage, pageSize);
                }
                else if (displayMode == DisplayMode.StartedBy)
                {
                    // StartedBy and RepliedBy get their whole list in one call, with no page
                    // arguments. They copy the result's success flag and message and end paging. A
                    // null result leaves topics null.
                    ListResult result = appContext.forumStore.getStartedByTopics(moduleId, userName, userId);
                    if (result != null)
                    {
                        topics = (List) result.data;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.RepliedBy)
                {
                    ListResult result = appContext.forumStore.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null)
                    {
                        topics = (List) result.data;
                        success = result.success;
                        errorMessage = result.errorMessage;
                    }
                    hasMore = false;
                }
                else if (displayMode == DisplayMode.Search)
                {
                    topics = appContext.forumStore.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }
            }
            catch (Exception ex)
            {
                // An exception returns false while success stays true, so onPostExecute shows the
                // standard error toast.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // The request is over, failed or not, so onScroll may ask for a page again.
            loading = false;
            try
            {
                // A fragment that is no longer attached has no usable views or resources, so
                // nothing more is done.
                if (!isAdded())
                    return;

                // A failure reported by the store. Its message is toasted when there is one, and
                // the list or the empty view is shown according to the rows already present. page
                // is not advanced.
                if (!success)
                {
                    if (errorMessage != null && !errorMessage.isEmpty())
                    {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0)
                    {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                }
                else
                {
                    if (result != null && result == true)
                    {
                        // Neither topics nor forums means there is nothing to add. page is not
                        // advanced, so the same page is asked for next time.
                        if (topics == null && forums == null)
                        {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            hideProgressBar();
                            return;
                        }

                        page++;

                        // Stickies and then announcements are inserted at index 0 one at a time,
                        // which reverses each group and puts announcements first. For example,
                        // stickies [A, B], announcements [C] and topics [x, y] become [C, B, A, x,
                        // y]. Deleted ones are skipped.
                        if (page == 0)
                        {
                            if (topStickies != null && topStickies.size() > 0)
                            {
                                for (TopicSummary topic : topStickies)
                                {
                                    if (topic.isDeleted == false)
                                    {
                                        topic.isSticky = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }

                            if (announcements != null && announcements.size() > 0)
                            {
                                for (TopicSummary topic : announcements)
                                {
                                    if (topic.isDeleted == false)
                                    {
                                        topic.isAnnouncement = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }
                        }


                        // Forum rows are added before topic rows, so subscribed forums sit at the
                        // top of the first Subscribed page.
                        List<ForumListItem> items = new ArrayList<>();

                        if (forums != null && forums.size() > 0)
                        {
                            for (ForumSummary forum : forums)
                            {
                                ForumListItem item = new ForumListItem();
                                item.type = ListItemType.Forum;
                                item.forumId = forum.forumId;
                                item.forumName = forum.forumName;
                                item.forumDescription = forum.description;
                                item.hasNewPost = forum.hasNewPost;
                                item.forumLogoUrl = forum.logoUrl;
                                items.add(item);
                            }
                        }

                        // Each TopicSummary is copied field by field into a Topic row, including
                        // the moderation permissions the row context may need.
                        for (TopicSummary topic : topics)
                        {
                            ForumListItem item = new ForumListItem();
                            item.type = ListItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.hasNewPost = topic.hasNewPost;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.displayName = topic.displayName;
                            item.userName = topic.userName;
                            item.likeCount = topic.likeCount;
                            item.lastReplyDate = topic.lastReplyDate;
                            item.postDate = topic.postDate;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.canDelete = topic.canDelete;
                            item.canClose = topic.canClose;
                            item.isApproved = topic.isApproved;
                            item.canApprove = topic.canApprove;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canRename = topic.canRename;
                            item.canBan = topic.canBan;
                            items.add(item);
                        }
                        // The first successful page creates the adapter with the theme's topic
                        // card layout and sets it on the list. Later pages append with addAll,
                        // which also notifies the list, and the adapter is set again if the list
                        // has none.
                        if (adapter == null)
                        {
                            if (appContext.themeManager.isDarkTheme())
                            {
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            }
                            else
                            {
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        }
                        else
                        {
                            adapter.addAll(items);
                            if (listView.getAdapter() == null)
                            {
                                listView.setAdapter(adapter);
                            }
                        }

                        // A page shorter than pageSize ends paging. On Browse page 0 the count
                        // includes the stickies and announcements inserted above. For example,
                        // pageSize 20 with 15 topics and 6 stickies gives 21, so paging continues.
                        if (topics.size() < pageSize)
                        {
                            hasMore = false;
                        }

                        // Once paging ends the footer is removed. The reset paths add it back.
                        if (!hasMore)
                        {
                            listView.removeFooterView(footerView);
                        }

                        if (adapter == null || adapter.getCount() == 0)
                        {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // After the first page, the list scrolls to the first row below the
                        // header.
                        if (page == 0)
                        {
                            listView.setSelectionAfterHeaderView();
                        }
                        hideProgressBar();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

                        // Rows of earlier pages stay; only a list with none shows the empty view.
                        if (adapter == null || adapter.getCount() == 0)
                        {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        hideProgressBar();
                    }
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Toggles one topic's subscription. onPreExecute resolves the adapter item and cancels for a
     * missing or non-topic row. doInBackground flips item.isSubscribed before calling the store,
     * and onPostExecute flips it back when the call fails, so the flag matches the server.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ActionResult>
    {
        /**
         * An adapter index, not a list position; the header has already been subtracted.
         */
        public int position;
        public ForumListItem item;

        public SubscribeTask(int position)
        {
            super();
            this.position = position;
        }

        public void onPreExecute()
        {
            super.onPreExecute();
            showProgressBar();

            try
            {
                item = adapter.getItem(position);
                if (item == null)
                {
                    cancel(false);
                    return;
                }
                if (item.type != ListItemType.Topic)
                {
                    cancel(false);
                    return;
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ActionResult doInBackground(Void... params)
        {
            try
            {
                // The flag is set to the requested state before the request. A null or failed
                // result makes onPostExecute restore it.
                if (item.isSubscribed)
                {
                    item.isSubscribed = false;
                    return appContext.forumStore.unsubscribeTopic(moduleId, item.topicId);
                }
                else
                {
                    item.isSubscribed = true;
                    return appContext.forumStore.subscribeTopic(moduleId, item.topicId);
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }

            // null stands for an exception during the request, and onPostExecute treats it as a
            // failure.
            return null;
        }

        @Override
        public void onPostExecute(ActionResult result)
        {
            // The progress bar is hidden first, whatever the outcome.
            hideProgressBar();
            if (result == null || result.success == false)
            {
                // The server holds the old state: the flag flipped in doInBackground goes back,
                // and the row's icon with it.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                // Nothing is shown once the screen is left.
                if (!isAdded()) return;
                if (result != null && result.errorMessage != null && !result.errorMessage.isEmpty())
                {
                    Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets the progress bar to GONE only when its fade-out ends, so it stays visible while fading
     * instead of vanishing at once.
     */
    public class HideProgressListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar)
        {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels through the activity; the result is -1
     * when the attribute does not resolve. The header spacer and the refresh spinner offset both
     * use it.
     */
    public int getActionBarHeight()
    {
        int actionBarHeight = 0;
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{
                androidx.appcompat.R.attr.actionBarSize
        };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled after the single read, as the API requires.
        a.recycle();

        return actionBarHeight;
    }

    /**
     * Maps a list position, header included, to its child view on screen. For example, position 12
     * with first visible position 10 gives child 2. Positions outside the visible range give null,
     * because only visible rows have child views.
     */
    public final View getChildViewAt(int position)
    {
        try
        {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition())
            {
                return null;
            }
            else
            {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }

        return null;
    }

    /**
     * Fades the progress bar out; HideProgressListener sets it to GONE when the animation ends.
     * Without a view, nothing happens.
     */
    public final void hideProgressBar()
    {
        try
        {
            if (getView() != null)
            {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the forum of the row at an adapter index, passing "-1" as the child forum id to
     * openForumFragment.
     */
    public final void openForum(int position)
    {
        try
        {
            ForumListItem item = adapter.getItem(position);
            this.openForumFragment(moduleId, item.forumId, "-1");
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Looks up the forum, and an unknown id does nothing. A forum with no sub-forums is pushed as
     * a new ForumTopicFragment in Browse mode. Otherwise a ForumBrowseFragment is pushed. Both go
     * through the parent fragment's child manager and onto the back stack, so Back returns here.
     */
    public void openForumFragment(Long moduleId, String forumId, String childForumId)
    {
        try
        {
            // This local forumData hides the field and is read again from the store for the
            // moduleId that was passed in.
            ForumInfo forumData = appContext.forumStore.getForumInfo(moduleId);

            ForumSummary item = appContext.forumStore.getForum(moduleId, forumId);
            if (item == null)
            {
                return;
            }

            // Categories count as having sub-forums. Any other forum has them when some forum's
            // parentId equals forumId, and the scan stops at the first match.
            boolean hasSubForum = false;
            if (item.isCategory == false)
            {
                for (ForumSummary tempForum : forumData.forums)
                {
                    if (tempForum.parentId.equals(forumId))
                    {
                        hasSubForum = true;
                        break;
                    }
                }
            }
            else
            {
                hasSubForum = true;
            }

            if (!hasSubForum || (childForumId == forumId))
            {
                Fragment newFragment;
                Bundle args;


                newFragment = new ForumTopicFragment();
                args = new Bundle();

                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

                newFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");

                transaction.addToBackStack("ForumTopicFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss commits even after the activity has saved its state. The
                // cost is that the change is not kept if that state is restored.
                transaction.commitAllowingStateLoss();
            }
            else
            {
                Fragment newFragment;
                Bundle args;

                newFragment = new ForumBrowseFragment();
                args = new Bundle();

                // Arguments for ForumBrowseFragment use the keys ForumId and ModuleId, not the
                // ARG_ keys used for ForumTopicFragment.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);

                newFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");

                transaction.addToBackStack("ForumBrowseFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }


        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows open; a null item or a forum row returns quietly.
     */
    public final void openTopic(int position)
    {
        try
        {
            ForumListItem item = adapter.getItem(position);
            if (item == null) return;

            if (item.type != ListItemType.Topic) return;

            // The row is stored before the listener runs, so it is already in place when the host
            // handles the selection.
            appContext.forumState.selectedItem = item;

            listener.onTopicSelected(moduleId, item.forumId, item.topicId);

        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Configures the action bar SearchView. It starts collapsed to an icon, with start-aligned
     * text in the locale's direction. It takes searchable info from the host activity when the
     * search service exists, and uses this fragment as its submit and close listener.
     */
    public final void setupSearchView()
    {
        try
        {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
            {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shares a topic as plain text through the system chooser. The subject is the title; the body
     * is the title, a blank line, and the share text ForumApi builds from the forum data, topic,
     * title, forum id and announcement flag. Errors as well as exceptions are logged.
     */
    public final void shareTopic(int position)
    {
        try
        {
            ForumListItem item = adapter.getItem(position);
            if (item == null) return;

            if (item.type != ListItemType.Topic) return;

            String url = ForumApi.getShareText(forumData, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        catch (Error ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the progress bar at once, without animation. If there is no view, the lookup throws
     * and the exception is logged.
     */
    public final void showProgressBar()
    {
        try
        {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleSubscribe(int position)
    {
        try
        {
            // The icon on the visible row is flipped right away; the task then sends the request.
            // position is the list's (header included); the adapter's index is headerCount less.
            ForumListItem item = adapter.getItem(position - headerCount);
            // The icon shows the new state: a subscribed topic loses its icon and an unsubscribed
            // one gains it.
            if (item.isSubscribed)
            {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            }
            else
            {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            // SubscribeTask gets the adapter index and reads the same item again in its
            // onPreExecute.
            SubscribeTask task = new SubscribeTask(position - headerCount);
            task.execute();
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        catch (Error er)
        {
            ErrorLogger.log(er);
        }
    }
}
