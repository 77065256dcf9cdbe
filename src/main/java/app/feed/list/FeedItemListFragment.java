/*
 * Shows a paged list of feed items for a module, a search, the All list, tracked downloads, or a
 * remote feed previewed live, with the kind chosen from the fragment arguments. Background tasks
 * read rows through the feed DAO, insert null rows (a header at index 0 and, when appContext.isPro
 * is false, spaced slots) and hand the list to a FeedItemAdapter, whose GridLayoutManager
 * setupLayoutManager builds for the module's layout and the screen width. Per-row actions (star,
 * read, played, delete, download, open channel) run as tasks that write through the DAO and then
 * redraw that row or reload. While resumed it listens for feed update broadcasts and bottom sheet
 * changes to reload, and polls once a second to redraw rows whose download or playback state
 * moved. onPause undoes the receiver, the bottom sheet callback and the polling that onResume set
 * up.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.bein.sports.fulHD4k.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.constants.AppConstants;
import app.feed.common.ModuleUtils;
import app.feed.core.ArticleTypes;
import app.feed.core.ArticleTypes.ListType;
import app.feed.data.ThemeHelper;
import app.feed.fetch.parser.AtomFeedFetcher;
import app.feed.fetch.parser.FeedFetchResult;
import app.feed.fetch.parser.RdfFeedFetcher;
import app.feed.fetch.parser.RssFeedFetcher;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroupFilter;
import app.feed.receiver.FeedUpdateReceiver;
import app.feed.receiver.ListActionsCallback;
import app.feed.ui.BottomSheetMenuDialog;
import app.feed.ui.RefreshTarget;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the search view, swipe-refresh, scroll and layout-picker listener, so
 * those widgets and the layout dialog call straight back into this instance. The
 * FeedUpdateReceiver built in registerFeedReceiver is also given this instance.
 */
public class FeedItemListFragment extends Fragment implements ListActionsCallback, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, RefreshTarget, LayoutPickerDialog.LayoutPickerListener {

    // ================= CONSTANTS =================
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");

    // ================= CONTEXT & MODULE =================
    public MainActivity mainActivity;
    /**
     * Application-wide state shared with other screens: preferences, the DAO, the feedStore maps,
     * the download manager and the playing item. It is set in onCreate from the activity's
     * application context, so it is null before onCreate runs.
     */
    public ApplicationContext appContext;
    /**
     * Module whose items are listed. LoadItemsTask replaces it on every load with the copy read
     * into modulesById, sets it null when moduleId is null, and for Preview swaps in a fresh
     * Module, so it is null until the first load finishes.
     */
    public Module module;
    /**
     * Read from the ModuleId argument in onActivityCreated. Null means the list has no module,
     * which hides the layout menu entry and sends setupLayoutManager to its default list layout.
     */
    public Long moduleId = null;
    /**
     * Selects which query LoadItemsTask, LoadMoreTask and DeleteAllTask run. It is set from the
     * DisplayType argument, or to All when there is none.
     */
    public ListType listType;
    /**
     * Set only for Search lists. updateTitle shows it ahead of previewTitle and the module name.
     */
    public String searchTerm;
    /**
     * URL fetched by LoadItemsTask in Preview mode. The fetch tries it as RSS, then Atom, then
     * RDF.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;

    // ================= ADAPTER & DATA =================
    public FeedItemAdapter adapter;
    /**
     * Feeds keyed by id, filled by LoadItemsTask and also published as
     * appContext.feedStore.feedsById. The same Hashtable object is reused across loads, and
     * OpenChannelTask reads it to find a row's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Modules keyed by id. LoadItemsTask fills it and reads the current module from it by
     * moduleId.
     */
    public Hashtable<Long, Module> modulesById;
    /**
     * Id of the first fully visible row, captured in onConfigurationChanged. scrollToLastVisible
     * searches for it and clears it in every case, whether or not it is found.
     */
    public Long lastVisibleItemId;

    // ================= UI COMPONENTS =================
    public ObservableRecyclerView recyclerView;
    /**
     * Pull-to-refresh container. Its spinner is driven by showRefreshDelayed, scheduleStopRefresh
     * and the one-second timeout in onRefresh.
     */
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Shown instead of the list whenever the adapter holds exactly one row, which is the null
     * header alone.
     */
    public TextView emptyView;
    /**
     * Looked up from the activity in onResume. updateTitle returns at once while this is null, so
     * titles are applied only after onResume has found the view.
     */
    public TextView appBarSearchView;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;

    // ================= SEARCH =================
    public MenuItem searchMenuItem = null;
    /**
     * Action view of searchMenuItem, configured in setupSearchView. getSuggestionText reads its
     * suggestions adapter.
     */
    public SearchView searchView;

    // ================= PAGINATION =================
    public long pageSize;
    /**
     * Number of extra pages LoadMoreTask has fetched since the last full load. LoadItemsTask
     * resets it to 0, and LoadMoreTask uses it in the offset pageSize + (pageIndex - 1) * 50.
     */
    public int pageIndex = 0;
    /**
     * Set once a LoadMoreTask page comes back empty or short, after which LoadMoreTask fetches
     * nothing. Each LoadItemsTask clears it again.
     */
    public boolean endReached = true;
    /**
     * Starts LoadMoreTask when the list nears its end. setupScrollListener recreates it whenever a
     * new layout manager is installed, because it is bound to that GridLayoutManager.
     */
    public EndlessScrollListener scrollListener;

    // ================= BACKGROUND TASKS =================
    public LoadItemsTask loadTask;
    /**
     * At most one refresh runs at a time. refreshItemStates starts a new task only when this is
     * null or finished, and the task nulls this field in onPostExecute.
     */
    public RefreshItemsTask refreshItemsTask;
    /**
     * onLoadMore starts a new page only when this is null, pending or finished. Scroll events that
     * arrive while a page is being fetched are therefore ignored.
     */
    public LoadMoreTask loadMoreTask = null;

    // ================= FLAGS & STATE =================
    public boolean pauseOnScroll = false;
    /**
     * Saved in onSaveInstanceState and restored in onActivityCreated together with pauseOnScroll.
     * It defaults to true when the bundle lacks it.
     */
    public boolean pauseOnFling = true;
    /**
     * True between onPause and the next onResume. onResume then runs refreshItemStates once to
     * pick up changes to the rows already shown.
     */
    public boolean paused = false;
    /**
     * Counter shared by showRefreshDelayed and scheduleStopRefresh. The delayed runnable turns the
     * spinner on only if the counter is still above zero 500 ms after a task started.
     */
    public int pendingRefreshes = 0;
    /**
     * Row count after the last load: the items fetched by LoadItemsTask before slots and header,
     * or the adapter's full count after a LoadMoreTask append.
     */
    public int loadedItemCount = 0;
    /**
     * Orientation the list was last laid out for, -1 until onActivityCreated. onResume and
     * onConfigurationChanged compare against it to decide whether to save the scroll state and
     * rebuild the layout.
     */
    public int orientation = -1;
    /**
     * Read from the HideTabStrip argument and true when that is absent. When true,
     * onActivityCreated hides the activity's tab strip.
     */
    public boolean hideTabStrip = true;

    // ================= RECEIVERS =================
    public FeedUpdateReceiver feedReceiver;

    // ================= LAYOUT =================
    public int thumbnailSize;
    /**
     * Counted twice, plus 20, on top of the 640 and 960 width thresholds that setupLayoutManager
     * and insertAdSlots use to pick the column count.
     */
    public int sideMargin;
    public int itemSpacing;
    /**
     * Saved scroll state of the layout manager. setupLayoutManager applies it to the next
     * GridLayoutManager it creates and then clears it, so it is used at most once.
     */
    public Parcelable listState;

    // ================= HANDLERS =================
    public final Handler handler = new Handler();
    /**
     * Holds only periodicUpdater posts. This lets onPause clear it with
     * removeCallbacksAndMessages(null) without touching the handler that onRefresh uses.
     */
    public Handler delayHandler = new Handler();

    /**
     * Each run re-posts itself from refreshVisibleItemStates. This gives a one-second poll that
     * lasts from onResume until onPause clears delayHandler or the view is gone.
     */
    public final Runnable periodicUpdater = new Runnable() {
        @Override
        public void run() {
            refreshVisibleItemStates();
        }
    };

    // ================= CALLBACKS =================
    public ArticleOpenListener mCallback;

    // ================= UI INTERFACES =================
    public interface ArticleOpenListener {
        /**
         * Receives the full adapter list, null header and slot rows included, and the tapped
         * position within that list. It also gets the paging state (pageIndex, endReached) and
         * moduleId, so the receiver can keep paging the same query.
         */
        void onArticleOpen(List<FeedItem> items, Module module, ListType listType, String searchTerm,
                           int pageIndex, boolean endReached, int index, Long moduleId);
    }

    /**
     * Registered on the activity's bottom sheet only while resumed. Both the hidden and the
     * collapsed state trigger reloadItems; exceptions are logged and not passed back into the
     * sheet behaviour.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Casts the host activity to ArticleOpenListener. A host that does not implement it fails here
     * with a ClassCastException, before any item can be opened.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mCallback = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Each registration made here is undone in onPause: the feed receiver, the bottom sheet
     * callback and the periodic updater. The steps that follow also restore the app bar, the
     * bottom bar, the title and the layout.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The activity is told which list is active, and the adapter is reactivated after onPause
        // deactivated it.
        mainActivity.setActiveFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        // Show toast for hidden read items if enabled
        if (appContext.preferences.isHideRead()) {
            // The hint is shown on every resume while the hide-read preference is on.
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        // Ensures a bottom bar that was hidden, for example by scrolling on another screen, is
        // visible when this list comes back.
        if (mainActivity.isBottomBarHidden()) {
            mainActivity.showBottomBar(null, false);
        }

        // Get app bar search view
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);

        // Setup app bar search view
        if ((getParentFragment() instanceof ChannelListFragment) || listType == ListType.Preview) {
            // The app bar search field is hidden when this list sits inside ChannelListFragment
            // and for Preview lists.
            if (appBarSearchView != null) {
                appBarSearchView.setVisibility(View.GONE);
            }
        } else if (appBarSearchView != null) {
            // Tapping the app bar field expands the toolbar search action. searchMenuItem is
            // assigned in onCreateOptionsMenu.
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            // Search mode 2 uses this app bar field. onCreateOptionsMenu makes the toolbar search
            // item visible for mode 1 instead.
            if (appContext.searchConfig.getMode() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        // Register feed receiver
        registerFeedReceiver();

        appContext.analytics.trackScreen(AppConstants.AnalyticsEvent.FeedArticleView);

        // Reset recycler view layout if orientation changed
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            // Save state
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // The state is saved before setupLayoutManager so that a newly built layout
                // manager can restore the scroll position. If a layout manager already exists it
                // is kept, and only the background is refreshed.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            // Setup layout
            setupLayoutManager(false, null, false, false);
            // Recording the current orientation means the next resume in the same orientation
            // skips this block.
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        // Update title
        updateTitle();

        // Refresh items
        if (paused) {
            // Runs only after a real pause. Rows already shown are re-read from the database, but
            // paging and order are not changed.
            refreshItemStates();
            paused = false;
        }

        // Register bottom sheet callback
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // The cast assumes the activity's bottom sheet frame uses BottomSheetBehaviorEx. onPause
        // removes the same callback object.
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // Start periodic updater
        delayHandler.postDelayed(periodicUpdater, 1000);

        // Set swipe refresh offset
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        // The spinner is shifted down by the header offset. Example: portrait with no parent
        // fragment gives 56 dp, so the spinner runs from start + 56 dp to end + 56 dp.
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getHeaderOffset();
        swipeRefresh.setProgressViewOffset(false,
                start + offset, offset + end);

        if (!appContext.isPro) {
            mainActivity.updateAdView();
        }
    }

    /**
     * Mirrors onResume. Each registration must be undone exactly once, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Unbind adapter
        if (adapter != null) {
            adapter.setActive(false);
        }

        // Unregister receivers
        unregisterFeedReceiver();

        // Collapse search item
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // An expanded search action is collapsed so that it does not stay open over another
            // screen.
            searchMenuItem.collapseActionView();
        }

        // Save state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The scroll state is captured here so that a layout manager created after returning
            // can restore it.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // Pause updates
        paused = true;

        // Stop periodic updater
        delayHandler.removeCallbacksAndMessages(null);

        // Remove bottom sheet callback
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        // The same callback instance that onResume added is removed, so sheet changes made on
        // other screens do not reload this list.
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the app bar and the download manager's view together, and scrolling down
     * shows both. Each call is made only when the app bar is not already in the wanted state, and
     * any other scroll state does nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isAppBarShown()) {
                mainActivity.hideAppBar(null);
                appContext.downloadManager.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isAppBarShown()) {
                mainActivity.showAppBar(null);
                appContext.downloadManager.show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * The receiver must be the one from the latest registerFeedReceiver call. onPause is the only
     * caller in this class.
     */
    public final void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(feedReceiver);
    }

    /**
     * A new receiver is built on each call and replaces the field. The unregister in onPause
     * therefore always targets the receiver from the latest onResume.
     */
    public final void registerFeedReceiver() {
        feedReceiver = new FeedUpdateReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(feedReceiver, filter);
    }

    /**
     * Runs about once a second while the list is resumed. It compares each visible row's download
     * and playback state with the download tracker and appContext's playing item, and redraws only
     * rows that differ.
     */
    public final void refreshVisibleItemStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // The cast holds because setupLayoutManager installs only GridLayoutManager instances.
            // Without a layout manager there is nothing visible to poll.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null) {
                    continue;
                }
                // Rows with no stored id or a negative id are skipped. Only ids of 0 or more are
                // polled.
                if (item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // Download state is compared only for rows with an enclosure while a tracker
                // exists. A change in state or percent is copied onto the item, and the row is
                // redrawn with the item as payload.
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        if (item.DownloadState != download.state
                                || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download the item is set to -1 once. Rows already at -1
                        // or -2 are left as they are, so they are not redrawn every second.
                        if (item.DownloadState != -2 && item.DownloadState != -1) {
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }

                // Redraws a row when its isPlaying flag disagrees with whether
                // appContext.playingItemId is this item. This covers playback moving onto the row
                // and moving away from it.
                if ((!item.isPlaying
                        && item.getFeedItemId().equals(appContext.playingItemId))
                        || (item.isPlaying
                        && !item.getFeedItemId().equals(appContext.playingItemId))) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }

                // The playing row is also redrawn when its playState differs from
                // appContext.playingState. This method only notifies the adapter; it never writes
                // isPlaying or playState itself.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId)
                        && item.playState != appContext.playingState) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Posted even after an exception above, so one failing pass does not stop the polling.
        // Nothing is posted once the view is gone, and onPause removes what delayHandler holds.
        if (getView() != null) {
            delayHandler.postDelayed(periodicUpdater, 1000);
        }
    }

    /**
     * Detaching the adapter on destroy drops the RecyclerView's link to it. Failures are logged
     * and not rethrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Caches the application context and activity, resets paging and enables the options menu.
     * onActivityCreated and onResume read these fields later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // Paging starts fresh for each instance: the first load reads from offset 0, and
        // LoadMoreTask is allowed until a short page arrives.
        pageIndex = 0;
        endReached = false;
        lastVisibleItemId = null;
        setHasOptionsMenu(true);

        // Preferences are reloaded before anything below reads them, for example the hide-read
        // flag in onResume.
        appContext.preferences.reload();

        // The thumbnail edge is 150 dp on tablets and 130 dp otherwise, converted to pixels with
        // the display density. Example: 130 dp at density 3.0 gives 390 px.
        thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        sideMargin = DimensionUtils.dpToPx(appContext, 0);
        itemSpacing = DimensionUtils.dpToPx(appContext, 2);
    }

    /**
     * Zeroing pendingRefreshes first stops any spinner still waiting in showRefreshDelayed from
     * appearing. A spinner that is already on is turned off 500 ms later.
     */
    public final void scheduleStopRefresh() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> stopRefresh(), 500);
    }

    private void stopRefresh() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Hands the whole adapter list and the paging state to the host activity. The position refers
     * to that list, nulls included.
     */
    public final void openItem(int position) {
        mCallback.onArticleOpen(adapter.getItems(), module, listType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Returning true consumes the long press, so it is not also handled as a click.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Builds a bottom sheet with the item context menu, hiding entries that do not apply to this
     * row. Nothing is shown for Preview lists, lists without a module, or null rows.
     */
    public final void showItemMenu(final int position) {
        if (module == null)
            return;
        if (listType == ListType.Preview) return;

        // getItemPosition returns the position unchanged. The actions below therefore get the same
        // adapter position that this lookup used.
        final FeedItem feedItem = getFeedItemAt(getItemPosition(position));
        if (feedItem == null) return;

        // Metadata for the row's feed, filled by LoadItemsTask. It is null when the feed has no
        // metadata entry.
        final MetadataModuleFeed metadataFeed = appContext.feedStore.metadataFeeds.get(feedItem.getFeed().getFeedId());

        int theme;
        if (appContext.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }

        final BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(getActivity(), theme);
        // Each click first dismisses the sheet and then dispatches on the entry id. The download
        // entries act on the feedItem captured when the menu was built and then redraw its row.
        MenuSheetView sheetView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarAt(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadAt(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannelAt(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedAt(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.downloadManager.delete(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.downloadManager.resume(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.downloadManager.pause(feedItem);
                    adapter.refreshItem(feedItem);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // Ids of the menu entries to hide
        List<Integer> listId = new ArrayList<Integer>();

        // Delete is hidden when either the feed metadata or the global setting forbids it. A feed
        // with no metadata entry keeps Delete shown whatever the global setting says.
        if (metadataFeed != null) {
            if (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                listId.add(R.id.feeditem_context_menu_delete);
            }
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            listId.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Rows with no enclosure lose every media entry: the download controls and the played
        // toggle.
        if (feedItem.getEnclosureLink() == null) {
            listId.add(R.id.menu_resume);
            listId.add(R.id.menu_pause);
            listId.add(R.id.menu_delete);
            listId.add(R.id.menu_media_download);
            listId.add(R.id.feeditem_context_menu_toggle_played);

        } else {
            // For enclosure rows the menu depends on the download tracker. If the download manager
            // singleton does not exist, no menu is shown at all.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());

            // No download exists yet, so only the start-download entry is kept.
            if (download == null) {
                listId.add(R.id.menu_resume);
                listId.add(R.id.menu_pause);
                listId.add(R.id.menu_delete);
            } else {

                // A download already exists, so start-download is hidden. Resume and Pause are
                // then filtered by the download's state.
                listId.add(R.id.menu_media_download);

                // Downloading hides Resume; failed, stopped and queued hide Pause; completed hides
                // both. Other states, such as STATE_REMOVING, hide neither.
                if (download.state == Download.STATE_DOWNLOADING) {
                    listId.add(R.id.menu_resume);
                }

                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    listId.add(R.id.menu_pause);
                }

                if (download.state == Download.STATE_COMPLETED) {
                    listId.add(R.id.menu_resume);
                    listId.add(R.id.menu_pause);
                }
            }
        }

        // menu_download is a separate entry from menu_media_download. It is hidden for rows
        // without an enclosure and for rows that already have a tracked download.
        boolean hideDownload;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            hideDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        } else {
            hideDownload = true;
        }

        if (hideDownload) {
            listId.add(R.id.menu_download);
        }

        // When metadata disallows podcast downloads, every download control is hidden, whatever
        // the checks above left visible.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            listId.add(R.id.menu_resume);
            listId.add(R.id.menu_pause);
            listId.add(R.id.menu_delete);
            listId.add(R.id.menu_media_download);
        }

        sheetView.inflateMenu(R.menu.feeditem_context_menu, listId);

        if (appContext.themeManager.isDarkTheme()) {
            sheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            sheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opening fully expanded with skipCollapsed set means the sheet never rests half open;
        // dragging it down dismisses it instead of collapsing it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(sheetView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Returns whatever the adapter holds at that position. This is null for the header and slot
     * rows, and callers return early on null.
     */
    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Starts a download only when the tracker has none for this media URL. The request id is the
     * feed item id as a string, which getDownloadIds later parses back to a Long.
     */
    public void downloadItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) return;

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = downloadTracker.getDownload(item.getMediaUrl());

        // An existing download is left alone; starting, pausing and resuming an existing one go
        // through the download manager entries of the menu instead.
        if (download == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateAdView();
        }
    }

    /**
     * Marks one item deleted and removes its row. DeleteItemTask then offers an Undo snackbar.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null) return;

        // The in-memory flag is set before the task starts, so a second delete on the same item is
        // ignored while the first is still running.
        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Returns the position unchanged. showItemMenu, onContextItemSelected and onCreateContextMenu
     * pass their positions through it.
     */
    public final int getItemPosition(int position) {
        return position;
    }

    /**
     * Reads the first text column of the suggestion row at this position. The cursor comes from
     * the suggestions adapter that setSearchableInfo provides.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Each toggle runs as a task that resolves the item on the main thread, writes in the
     * background and then redraws the row. Exceptions while starting the task are only logged.
     */
    public final void togglePlayedAt(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleReadAt(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStarAt(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Resolves the channel module for the row in the background, then opens it through the
     * activity.
     */
    public final void openChannelAt(int position) {
        new OpenChannelTask(position).execute();
    }

    /**
     * Finds the views, reads the arguments into listType and its related fields, restores the
     * scroll flags, and then either loads data or re-lays out an adapter it already has.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();

            // The app bar, tab strip and tab frame belong to the activity layout; the empty label
            // and the list belong to this fragment's view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // All lists share the application's recycled view pool, so view holders created for
            // one list can be reused by another.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);

            swipeRefresh.setOnRefreshListener(this);

            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Pull-to-refresh works from the list, the empty container or the empty label, so an
            // empty list can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String type = args.getString("DisplayType");
                // Without ModuleId (a search started from the All list) moduleId stays null, as it
                // does for lists without DisplayType: such lists have no module.
                moduleId = args.containsKey("ModuleId") ? args.getLong("ModuleId") : null;

                // Feed lists are handled as Module lists. An unrecognised DisplayType leaves
                // listType unset.
                if (type.equals("Module")) {
                    listType = ListType.Module;
                } else if (type.equals("Search")) {
                    listType = ListType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    listType = ListType.FeedQuery;
                } else if (type.equals("Feed")) {
                    listType = ListType.Module;
                } else if (type.equals("FeedGroup")) {
                    listType = ListType.FeedGroup;
                } else if (type.equals("Preview")) {
                    // Preview reads the link, title and image URLs used to fetch and label a feed
                    // that is not stored.
                    listType = ListType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    listType = ListType.Download;
                } else if (type.equals("Media")) {
                    listType = ListType.Media;
                }
            } else {
                listType = ListType.All;
            }

            // Tab strip
            if (args != null && args.containsKey("HideTabStrip")) {
                // A missing flag hides the tab strip; only an explicit false keeps it visible.
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Outside HomeFragment the toolbar is reset for a standalone list.
            if (!(getParentFragment() instanceof HomeFragment)) {
                mainActivity.resetToolbar();
            }

            // Restore state
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                // The defaults match the field initialisers: false for scroll and true for fling.
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.breadcrumbs.add("FeedArticleList");

            // Recorded here so that the first onResume sees no orientation change and skips the
            // layout reset.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A fresh instance loads its data. An instance that already has an adapter, because
            // only its view was recreated, re-runs the layout setup, which creates a layout
            // manager when the new view has none.
            if (adapter == null) {
                reloadItems();
            } else {
                // Reset layout
                setupLayoutManager(false, null, false, false);

                // One row means only the null header. An empty load gets no slot because
                // insertAdSlots inserts only at indexes up to the list size (1 > 0), so the count
                // is exactly 1.
                if (adapter.getItemCount() == 1) {
                    // Show empty
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    // Show list
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflates the list layout without a parent view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Re-applies the theme, remembers the first fully visible row and, on a change of orientation,
     * rebuilds the layout manager and the slot spacing for the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Theme values are re-applied on every configuration change, not only on rotation.
            ThemeHelper.apply(getActivity());

            // The first fully visible row's id is kept in lastVisibleItemId. Null rows leave the
            // previous value in place.
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    lastVisibleItemId = item.getFeedItemId();
                }
            }

            // Only a real change of orientation rebuilds the layout manager. Other configuration
            // changes go straight to the setupLayoutManager call below.
            if (newConfig.orientation != orientation) {

                orientation = newConfig.orientation;

                // Save state
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // Removing the layout manager forces setupLayoutManager below to build a new one
                // with the column count for the new width.
                recyclerView.setLayoutManager(null);

                // Reset ad slots
                if (adapter != null && adapter.getItems() != null && !appContext.isPro) {
                    // Slots are recomputed for the new column count. Clear mode strips every null,
                    // the header included, so the header is put back at index 0 afterwards.
                    insertAdSlots(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            setupLayoutManager(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Handles entries of the framework context menu built in onCreateContextMenu. Unknown ids and
     * failures fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = getItemPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAt(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Unlike the bottom sheet menu, this menu hides Delete only by the feed's metadata flag, and
     * it shows Delete when the feed has no metadata entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FeedItem item = getFeedItemAt(getItemPosition(info.position));
            if (item == null) return;

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed metadataFeed = appContext.feedStore.metadataFeeds.get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // The global delete setting is not consulted here.
            if (metadataFeed != null) {
                deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
            } else {
                deleteMenuItem.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Inflates the list menu, wires the search action and tints its icon so it stands out against
     * the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 makes the toolbar search item visible. Other modes leave its
            // visibility as the menu resource sets it.
            if (appContext.searchConfig.getMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // searchView must exist before setupSearchView runs, since that method configures it
            // directly.
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // A white action bar gets a grey600 icon, and any other colour gets a white one.
            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adjusts visibility on every menu preparation, so changes to preferences and metadata take
     * effect the next time the menu opens.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // Preview lists show a feed that is not stored, so the read, delete, sort, search and
        // unsubscribe entries are hidden.
        if (listType == ListType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            // Exactly one of Show read and Hide read is offered, the one that flips the current
            // preference. If metadata disables hiding read items, both are hidden.
            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            // Metadata settings are checked after the preference, so they can only hide entries,
            // never show them.
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);
            // Switching layout needs a module to store the layout on, so the entry is offered only
            // when moduleId is set and metadata allows it.
            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Aligns and directs text by locale, starts iconified and sets the hint. All search callbacks
     * are routed to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        // The host activity's searchable configuration supplies the suggestions. Without a
        // SearchManager the view works without them.
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Every branch falls through to the superclass call, so this always returns the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_show_read:
                // The preference is written first and then the list is reloaded, so the reload
                // reflects the new setting.
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_delete_all:
                confirmDeleteItems(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteItems(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the application's caches before the superclass handles the low memory event.
     */
    @Override
    public void onLowMemory() {
        appContext.clearCaches();
        super.onLowMemory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Picks up the scroll state saved under LIST_STATE_KEY. It is applied when setupLayoutManager
     * next creates a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore list state
        if (savedInstanceState != null) {
            // Overwrites any state captured earlier on this instance whenever a bundle exists,
            // even if it has no such key.
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * Stores the two scroll flags and the current scroll state under the keys that
     * onActivityCreated and onViewStateRestored read back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        state.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        // Save list state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Also updates the listState field, so a layout manager built later on this instance
            // restores the same position.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            state.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * Sets the toolbar title once appBarSearchView is known. Titles inside HomeFragment are
     * skipped by the task callers, not by this method.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView == null) {
                return;
            }

            // Priority order: search term, then preview title, then the module's display name.
            // With none of these the title is left unchanged.
            if (!TextUtils.isEmpty(searchTerm)) {
                mainActivity.setToolbarTitle(searchTerm);
            } else if (!TextUtils.isEmpty(previewTitle)) {
                mainActivity.setToolbarTitle(previewTitle);
            } else if (module != null) {
                String title = ModuleUtils.getDisplayName(appContext, module.getName());
                mainActivity.setToolbarTitle(title);
            }
        } catch (Exception e) {
            // Exceptions without a message are swallowed without logging.
            if (e.getMessage() != null) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Vertical offset used for the refresh spinner. Worked values: portrait 56 dp and landscape 48
     * dp for a top-level list; 102 dp and 94 dp when nested in a parent fragment, 46 dp more in
     * each case.
     */
    public int getHeaderOffset() {
        int offset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DimensionUtils.dpToPx(appContext, 94);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DimensionUtils.dpToPx(appContext, 102);
            } else {
                offset = DimensionUtils.dpToPx(appContext, 56);
            }
        }
        return offset;
    }

    /**
     * Called each time a layout manager is created. A tap opens the article and a long press shows
     * the bottom sheet menu.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> {
            FeedItemListFragment.this.onItemClick(parent, position, v);
        });
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> FeedItemListFragment.this.onItemLongClick(parent, position, v));
    }

    private void onItemClick(RecyclerView recyclerView, int position, View view) {
        openItem(position);
    }

    /**
     * Scans every row for lastVisibleItemId and scrolls to its index minus add; if the id appears
     * more than once, the last match wins. The id is cleared in finally, so it is used at most
     * once.
     */
    public final void scrollToLastVisible(int add) {
        try {
            if (lastVisibleItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(lastVisibleItemId)) {
                        // Example: on a one-column grid add is 3, so an item found at index 20 is
                        // scrolled to position 17.
                        recyclerView.getLayoutManager().scrollToPosition(i - add);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            lastVisibleItemId = null;
        }
    }

    /**
     * Chooses the item layouts and span count from module.getLayout(), builds a new adapter from
     * items when createAdapter is true, and installs a GridLayoutManager only when none is set or
     * forceCreateLayout is true. Otherwise only the background colour changes, and the adapter is
     * never attached here.
     */
    public final void setupLayoutManager(boolean createAdapter, List<FeedItem> items, boolean scrollToLastInAdapter, boolean forceCreateLayout) {
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Example: 1080 px at density 2.625 is about 411 dp, giving one column. 1600 px at density
        // 2.0 is 800 dp, which is at or above 660 with a zero sideMargin, giving two columns.
        float screenWidthDp = (outMetrics.widthPixels / density);
        int columns = 1;

        // Calculate number of columns
        int paddingConsumed = (sideMargin * 2);

        // Both width thresholds set two columns, so the column count here is 1 or 2.
        if (getActivity() != null) {
            if (screenWidthDp >= 640 + paddingConsumed + 20) {
                columns = 2;
            }
            if (screenWidthDp >= 960 + paddingConsumed + 20) {
                columns = 2;
            }
        } else {
            columns = 1;
        }

        // Used only when module is null. The empty-layout fallback below writes the preference
        // default into the module itself.
        String listLayout = module != null ? module.getLayout() : "LIST";

        if (module != null) {
            // Filling an empty layout on the module means later calls and insertAdSlots see the
            // same layout name.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grid layouts use three spans per column and TILE uses two, so a two-column
                // screen shows six grid cells or four tiles per row.
                int spanCount = 3 * columns;

                int resItem;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    resItem = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = 2 * columns;
                    resItem = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    resItem = R.layout.feeditem_grid_item_classic_simple;
                }

                // A new adapter replaces the field but is not attached to the RecyclerView.
                // Callers attach it after checking the empty state.
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById, resItem, -1, DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getLayoutPrefs(), spanCount + 1);

                    adapter.setHasStableIds(false);
                }

                // An existing layout manager is kept. Its span lookup reads the adapter field each
                // time it runs, so it follows an adapter swapped in later.
                if (recyclerView.getLayoutManager() == null || forceCreateLayout) {
                    final int fullSpan = spanCount;
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // Header, footer and slot view types span the full row; every other
                            // row takes one span. Without an adapter every row takes one span.
                            if (adapter == null) {
                                return 1;
                            }
                            // Header, footer and ad rows take the full width
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restore list state
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();

                    setupItemListeners();

                    // Grid layouts subtract spanCount from the found index, list layouts subtract
                    // 0, and the other layouts subtract 1.
                    if (scrollToLastInAdapter) {
                        scrollToLastVisible(spanCount);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                // The last argument is columns + 1 for list layouts and spanCount + 1 for grid and
                // magazine layouts.
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getLayoutPrefs(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceCreateLayout) {
                    final int fullSpan = columns;
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restore list state
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();

                    setupItemListeners();

                    if (scrollToLastInAdapter) {
                        scrollToLastVisible(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Plain magazine layouts keep one span per column. X2 and X3 multiply the span
                // count by 2 or 3, and names containing FLAT pick the flat card rows.
                int spanCount = columns;

                int resItem;
                int resItem2;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = 2 * columns;
                        resItem = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = 3 * columns;
                        resItem = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        resItem = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = 2 * columns;
                        resItem = R.layout.feeditem_list_item_classic_mg_card_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = 3 * columns;
                        resItem = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        resItem = R.layout.feeditem_list_item_classic_mg_card_light;
                        resItem2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById, resItem, resItem2,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getLayoutPrefs(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceCreateLayout) {
                    final int fullSpan = spanCount;
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restore list state
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();

                    setupItemListeners();

                    if (scrollToLastInAdapter) {
                        scrollToLastVisible(1);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module,
                            feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getLayoutPrefs(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || forceCreateLayout) {
                    final int fullSpan = columns;
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    // Restore list state
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    clearItemDecorations();

                    setupItemListeners();

                    if (scrollToLastInAdapter) {
                        scrollToLastVisible(1);
                    }
                }
                return;
            }
        }

        // Reached when there is no module or when its layout matches none of the branches above.
        // It uses the default rows with one span per column.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        // When module is null the adapter is given listLayout, which is LIST.
        if (createAdapter) {
            adapter = new FeedItemAdapter(appContext, items, module,
                    feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
                    DimensionUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : listLayout, mainActivity.getLayoutPrefs(), columns + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || forceCreateLayout) {
            final int fullSpan = columns;
            final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    switch (adapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });
            // Restore list state
            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            clearItemDecorations();

            setupItemListeners();

            if (scrollToLastInAdapter) {
                scrollToLastVisible(1);
            }
        }
    }

    /**
     * Removes decorations from index 0 until none remain, so a rebuilt layout manager starts
     * without spacing left over from the previous layout.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * The listener is rebuilt on every call because it is bound to the current GridLayoutManager.
     * Only when replacing an older listener is pageSize recomputed from the adapter.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A page is requested only when no LoadMoreTask is running. The page
                        // number passed by the listener is ignored, since LoadMoreTask keeps its
                        // own pageIndex.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // Example: an adapter with 120 rows gives pageSize 120; one with 30 rows gives the
                // minimum of 50.
                if (adapter != null && adapter.getItemCount() > 50L) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50L;
                }
            }
        }

        // Clearing first leaves this listener as the only one attached, which removes the listener
        // bound to the previous layout manager.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    // Inserts null placeholders (ad slots) into the item list
    public final void insertAdSlots(List<FeedItem> items, boolean clear, boolean prepend) {

        // Clear mode removes every null first, the header at index 0 included, so callers must add
        // the header again. LoadItemsTask calls this before it adds its header.
        if (clear) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                FeedItem item = iterator.next();
                if (item == null) {
                    iterator.remove();
                }
            }
        }

        // freq is the number of items between two slots, and firstSlot is the index of the first
        // slot. The defaults below suit a one-column list.
        int freq = 10;

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float screenWidthDp = (outMetrics.widthPixels / density);

        // Calculate number of columns
        int paddingConsumed = (sideMargin * 2);

        int columns = 1;
        int firstSlot;
        // This is the same width test as in setupLayoutManager; on a two-column screen the first
        // slot moves to index 2.
        if (getActivity() != null) {
            if (screenWidthDp >= 640 + paddingConsumed + 20) {
                columns = 2;
                firstSlot = 2;
            } else {
                firstSlot = 1;
            }
            if (screenWidthDp >= 960 + paddingConsumed + 20) {
                columns = 2;
                firstSlot = 2;
            }
        } else {
            firstSlot = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grid: firstSlot is 3 * columns and freq is five times that, for example 3 and 15 on
            // one column. TILE doubles the columns and uses five rows' worth, for example
            // firstSlot 2 and freq 10 on one column.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                firstSlot = 3 * columns;
                freq = firstSlot * 5;
                if (module.getLayout().equals("TILE")) {
                    columns = 2 * columns;
                    freq = columns * 5;
                    firstSlot = columns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine layouts put the first slot after one row. Plain CARD_MAGAZINE and
                // CARD_MAGAZINE_FLAT keep freq 10, while X2 and X3 use five rows' worth; for
                // example, X3 on one column gives firstSlot 3 and freq 15.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns = 2 * columns;
                        freq = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns = 3 * columns;
                        freq = columns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns = 2 * columns;
                        freq = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns = 3 * columns;
                        freq = columns * 5;
                    }
                }
                firstSlot = columns;
            }
        }

        // Prepend mode continues the slot spacing across a page boundary. Example on one column
        // (firstSlot 1, freq 10): a first page of 50 items gets slots at 1, 12, 23, 34 and 45, and
        // with the header the adapter holds 56 rows, 9 of them items after the last slot. (56 - 1
        // - 2) % 11 = 9 gives i = 1, so 10 items again separate the slots.
        if (prepend && !clear) {
            int size = adapter.getItems().size();
            int remainder = ((size - firstSlot - 2) % (freq + 1));
            int i = freq - remainder;
            if (items != null) {
                while (i <= items.size()) {
                    items.add(i, null);
                    i = i + freq + 1;
                }
            }
        } else {
            if (items != null) {
                // After each insert, the next index skips freq items plus the slot just added. i
                // may equal the size, so a slot can end the list. Example: 25 items on one column
                // get slots at 1, 12 and 23.
                int i = firstSlot;
                while (i <= items.size()) {
                    items.add(i, null);
                    i = i + freq + 1;
                }
            }
        }
    }

    /**
     * Starts a LoadItemsTask unless one is already running. A request made during a load is
     * dropped, not queued.
     */
    public void reloadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadItemsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void refreshItemStates() {
        // Preview rows are stored nowhere: their ids (0, 1, 2...) belong to other stored items.
        if (listType == ListType.Preview) return;
        try {
            // Unlike reloadItems, this keeps the rows and the paging state and only updates fields
            // of the items already shown.
            if (refreshItemsTask == null || refreshItemsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshItemsTask = new RefreshItemsTask();
                refreshItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Paired with scheduleStopRefresh. Example: a task that starts at 0 ms and finishes at 800 ms
     * shows the spinner from 500 ms to 1300 ms; one that finishes at 200 ms shows no spinner.
     */
    public final void showRefreshDelayed() {
        pendingRefreshes++;
        Runnable action = () -> {
            if (pendingRefreshes > 0) {
                swipeRefresh.setRefreshing(true);
            }
        };

        swipeRefresh.postDelayed(action, 500);
    }

    /**
     * Called from onRefresh for Feed modules. It passes this moduleId and true to
     * feedManager.syncModule.
     */
    public final void markFeedRead() {
        appContext.feedManager.syncModule(moduleId, true);
    }

    /**
     * On confirm, UnsubscribeTask unsubscribes this moduleId and leaves the screen. Cancel or a
     * tap outside the dialog does nothing.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog ad = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

            ad.setContentText(getResources().getString(R.string.confirm_message));
            ad.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            ad.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            ad.setCancelable(true);
            ad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new UnsubscribeTask().execute();
                    dialog.dismiss();
                }
            });
            ad.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * When read is true, only read items are deleted. DeleteAllTask gets no item list, so it
     * collects the candidates itself.
     */
    public void confirmDeleteItems(final boolean read) {
        try {
            SweetAlertDialog ad = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            String message = getResources().getString(R.string.confirm_message);
            ad.setContentText(message);
            ad.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            ad.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            ad.setCancelable(true);
            ad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    // showFeedback is true here, so the result snackbar with Undo is shown.
                    new DeleteAllTask(null, true, read).execute();
                    dialog.dismiss();
                }
            });
            ad.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Lists the sort choices with the current order preselected. Choosing one stores it and
     * reloads with a new adapter.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] choiceList = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder sortDialog = new MaterialAlertDialogBuilder(getActivity());

            sortDialog.setSingleChoiceItems(choiceList, appContext.preferences.getSortOrder(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.preferences.setSortOrder(item);
                            // Dropping the adapter and detaching it makes the next LoadItemsTask
                            // build a new adapter through setupLayoutManager instead of reusing
                            // the old one.
                            adapter = null;
                            recyclerView.setAdapter(null);

                            reloadItems();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The picker gets the module and its id and reports back through onLayoutSelected, since this
     * fragment is its listener. The dismiss listener does nothing.
     */
    public final void showLayoutDialog() {
        LayoutPickerDialog newFragment = LayoutPickerDialog.newInstance();
        newFragment.moduleId = moduleId;
        newFragment.module = module;
        newFragment.listener = this;
        newFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Marks everything in the current list read, asking first when the confirm preference is on.
     */
    public void markAllRead() {
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            // Both buttons share the listener, so only the positive button starts the task.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Collects the feed item ids of all tracked downloads by parsing each request id, which
     * downloadItem sets to the feed item id. The Download list passes these ids to
     * getDownloadItems.
     */
    public final List<Long> getDownloadIds() {
        List<Long> result = new ArrayList<>();
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> entry : downloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();

            if (download != null && download.request != null) {
                result.add(Long.valueOf(download.request.id));
            }
        }

        return result;
    }

    /**
     * Saves the query as a recent suggestion under the authority of the package name plus
     * .suggestion.provider. It then replaces the main content with a new Search list, which back
     * navigation returns from through the back stack.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment mFragment = new FeedItemListFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("DisplayType", "Search");
        // Passing ModuleId limits the search to this module. Without it, the search list has no
        // module.
        if (moduleId != null) {
            mBundle.putLong("ModuleId", moduleId);
        }
        mBundle.putString("SearchTerm", query);
        mBundle.putBoolean("HideTabStrip", true);
        mFragment.setArguments(mBundle);
        // A retained instance keeps its adapter when its view is rebuilt, and onActivityCreated
        // then re-lays it out instead of reloading.
        mFragment.setRetainInstance(true);
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        mFragmentTransaction.replace(R.id.main_content_frame, mFragment, "ContentFrameFragment");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();

        // Collapse the search view
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public void onBack() {
        mainActivity.goBack();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * setQuery(query, true) submits the chosen text through onQueryTextSubmit, so suggestions and
     * typed queries take the same path.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String query = getSuggestionText(position);
        searchView.setQuery(query, true);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    /**
     * The spinner is forced off after one second whatever the sync does, and the local list
     * reloads at once. Preview lists stop there.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();
        if (listType == ListType.Preview) return;
        // A Feed module syncs only itself. Otherwise a full sync starts only when getSyncState()
        // is 0, and the same toast is shown either way.
        if (module != null && module.getType().equals("Feed")) {
            markFeedRead();
        } else if (appContext.getSyncState() == 0) {
            Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            appContext.feedManager.syncAll(true);
        } else {
            Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads only while the fragment is visible. A hidden list keeps its rows until its next
     * reload.
     */
    @Override
    public void onFeedUpdate(Intent intent) {
        try {
            if (this.isVisible()) {
                reloadItems();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebuilds the list for the new layout without fetching again. The stored layout changes
     * first, so insertAdSlots and setupLayoutManager both see it.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        List<FeedItem> items = adapter.getItems();

        // Slots are recomputed for the new layout's spacing. Clear mode removes the header too,
        // which is then put back at index 0.
        if (!appContext.isPro) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }

        // Detaching both adapter and layout manager, with forceCreateLayout true, makes
        // setupLayoutManager create both from the same item list.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayoutManager(true, items, false, true);

        if (adapter.getItemCount() == 1) {
            // Show empty
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // Show list
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full reload from page 0. onPreExecute resets paging on the main thread, doInBackground
     * rebuilds the module and feed maps and fetches the rows, and onPostExecute hands them to the
     * adapter.
     */
    public class LoadItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);

            showRefreshDelayed();
            pageIndex = 0;

            endReached = false;

            if (scrollListener != null) {
                scrollListener.reset();
            }

            // pageSize keeps the current row count when it is above 50, so a reload after
            // scrolling fetches as many rows as were shown. For example, 130 rows reload with
            // limit 130.
            if (adapter != null && adapter.getItemCount() > 50L) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Load modules
                List<Module> modules = appContext.feedDao.getModules();

                // The map is reused across loads. A null module list empties it; otherwise entries
                // are put over the old ones.
                if (modulesById == null) {
                    modulesById = new Hashtable<>();
                }

                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }

                // module becomes the copy just read, or null for a list without a module.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // feeds and metadataFeeds live on appContext.feedStore and are shared with other
                // screens. metadataFeeds is cleared and rebuilt here, and each feed takes the
                // first metadata entry with the same Guid.
                List<Feed> feeds = appContext.feedDao.getFeeds();
                appContext.feedStore.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<>();
                }
                if (appContext.feedStore.metadataFeeds == null) {
                    appContext.feedStore.metadataFeeds = new Hashtable<>();
                } else {
                    appContext.feedStore.metadataFeeds.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedStore.metadataFeeds.put(feed.getFeedId(), metadataFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedStore.feedsById = feedsById;

                // The stored-item queries ask for (pageIndex + 1) * pageSize rows from offset 0.
                // pageIndex is 0 here, so the limit is just pageSize.
                switch (listType) {
                    case Media:
                    case Module:
                        items = appContext.feedDao.getModuleItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup: {
                        // The group's feed ids come from the module's JSON. An empty filter leaves
                        // items null, which becomes an empty list below.
                        FeedGroupFilter filter = new Gson().fromJson(module.getJsonData(), FeedGroupFilter.class);
                        if (filter != null && filter.feedIds != null && filter.feedIds.size() > 0) {
                            items = appContext.feedDao.getFeedGroupItems(filter, (pageIndex + 1) * pageSize, 0L);
                        }
                        break;
                    }
                    case All:
                        items = appContext.feedDao.getAllItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Search:
                        items = appContext.feedDao.searchItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedStore.queryItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        // Download lists return only rows with an enclosure that are not deleted,
                        // limited to the ids of tracked downloads.
                        items = appContext.feedDao.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Preview: {
                        // Preview fetches the link live: RSS first, then Atom, then RDF, each
                        // tried only when the previous result is null or Failed. The parser that
                        // succeeds stamps its feed type on the result.
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            FeedFetchResult fetchResult = new RssFeedFetcher(appContext).fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FeedFetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (fetchResult == null || fetchResult.getStatus() == FeedFetchResult.Status.Failed) {
                                fetchResult = new AtomFeedFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FeedFetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (fetchResult == null || fetchResult.getStatus() == FeedFetchResult.Status.Failed) {
                                fetchResult = new RdfFeedFetcher(appContext).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FeedFetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (fetchResult != null && fetchResult.getStatus() != FeedFetchResult.Status.Failed && fetchResult.getFeed() != null && fetchResult.getFeed().getFeedItems() != null) {
                                // NoChange leaves the switch here with no items, as does a failed
                                // fetch, so the list gets just its header row and shows empty.
                                if (fetchResult.getStatus() == FeedFetchResult.Status.NoChange) {
                                    break;
                                }
                                items = fetchResult.getFeed().getFeedItems();

                                // Create placeholder module and feed
                                module = new Module();
                                Feed previewFeed = new Feed();
                                // Preview rows get a placeholder Module and a feed with id -1,
                                // which is registered in the shared feedStore.feedsById under that
                                // id.
                                previewFeed.setFeedId(-1L);
                                previewFeed.setLink(previewLink);
                                previewFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewFeed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedStore.feedsById.put(previewFeed.getFeedId(), previewFeed);

                                // Generate FeedItemId
                                long feedItemId = 0;
                                // Item ids are 0, 1, 2 and so on in fetch order, and each item is
                                // prepared with the placeholder feed before processItems runs on
                                // the whole list.
                                for (FeedItem item : items) {
                                    item.setFeed(previewFeed);
                                    item.setFeedItemId(feedItemId);

                                    appContext.feedManager.prepareItem(previewFeed, item);

                                    feedItemId += 1;
                                }

                                appContext.feedManager.processItems(items, false);
                            } else {
                                break;
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (items == null) {
                    items = new ArrayList<>();
                }

                loadedItemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Slots go in before the header, so the positions insertAdSlots computes count
                // items only; adding the header then shifts every slot up by one.
                if (!appContext.isPro) {
                    insertAdSlots(items, false, false);
                }
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The task may finish after the fragment has been detached, in which case nothing
                // is touched.
                if (!isAdded()) return;

                scheduleStopRefresh();

                if (!(getParentFragment() instanceof HomeFragment)) {
                    updateTitle();
                }

                // A missing or detached adapter (the first load, or after showSortDialog) goes
                // through setupLayoutManager to build one. Otherwise the rows are swapped into the
                // existing adapter.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    setupLayoutManager(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }

                // The empty check is repeated after every load, because a reload can empty a list
                // that had rows or fill an empty one.
                if (adapter.getItemCount() == 1) {
                    // Show empty
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    // Show list
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Only this path clears the field. reloadItems also accepts a FINISHED task, so an
            // early return above does not block later reloads.
            loadTask = null;
        }
    }

    /**
     * Re-reads the shown items from the database and copies changes onto the same objects the
     * adapter holds, keeping order and paging. onResume uses it after a pause.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);

            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                items = appContext.feedDao.fetchItems(adapter.getItems());

                itemsById = new Hashtable<>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }
                    FeedItem updatedItem = itemsById.get(item.getFeedItemId());
                    // compare returns true when nothing differs. Otherwise applyChange copies the
                    // new values onto the shown item, and changed makes onPostExecute redraw all
                    // rows once.
                    if (updatedItem != null && !updatedItem.compare(item, appContext)) {
                        item.applyChange(updatedItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                scheduleStopRefresh();

                if (!(getParentFragment() instanceof HomeFragment)) {
                    updateTitle();
                }

                // A single notifyDataSetChanged covers every changed row; nothing is redrawn when
                // no row changed.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    // Show empty
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    // Show list
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Re-running setupLayoutManager here changes only the background unless the layout
                // manager has been removed.
                setupLayoutManager(false, null, false, false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            refreshItemsTask = null;
        }
    }

    /**
     * Appends the next page of up to 50 rows for the current list type, continuing from the rows
     * already loaded.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // pageIndex is bumped first, so the first extra page reads from offset pageSize
                // and each later page from 50 further on. Example: with pageSize 50, pages 1 and 2
                // read offsets 50 and 100.
                pageIndex++;

                // No query runs once endReached is set or without an adapter, so items stays null
                // and onPostExecute only sets endReached again.
                if (adapter != null && !endReached) {
                    switch (listType) {
                        case Media:
                        case Module:
                            items = appContext.feedDao.getModuleItems(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup: {
                            FeedGroupFilter filter = new Gson().fromJson(module.getJsonData(), FeedGroupFilter.class);
                            if (filter != null && filter.feedIds != null && filter.feedIds.size() > 0) {
                                items = appContext.feedDao.getFeedGroupItems(filter, 50L, pageSize + (pageIndex - 1) * 50L);
                            }
                            break;
                        }
                        case All:
                            items = appContext.feedDao.getAllItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.feedDao.searchItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedStore.queryItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.feedDao.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }
                // Prepend mode continues the slot spacing from the rows already in the adapter.
                // items may be null here when nothing was fetched.
                if (!appContext.isPro) {
                    insertAdSlots(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                // An empty page ends paging until the next full load.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.appendItems(items);

                    loadedItemCount = adapter.getItemCount();

                    // A page with fewer than 50 entries in the returned list is taken to be the
                    // last.
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Marks many items deleted in one DAO call. Built with null, it collects the candidates for
     * the current list type; built with a list, as on the undo path, it uses that list as given.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> scratchItems;
        public int deletedCount = 0;
        public final boolean showFeedback;
        public List<FeedItem> items;
        public boolean readOnly;
        public boolean hasItems;

        /**
         * hasItems records whether a list was passed in. Only without one does doInBackground
         * query for candidates.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showFeedback, boolean readOnly) {
            this.showFeedback = showFeedback;
            if (items == null) {
                this.items = new ArrayList<>();
                this.readOnly = readOnly;
                this.hasItems = false;
            } else {
                this.items = items;
                this.readOnly = readOnly;
                this.hasItems = true;
            }
        }

        /**
         * Runs a second task over the same items with showFeedback false. That value is passed to
         * setItemsDeleted as its second argument and makes onPostExecute only reload, without a
         * snackbar.
         */
        private void undoDeleteAll(View v) {
            new DeleteAllTask(items, false, readOnly).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasItems) {
                    switch (listType) {
                        case Media:
                        case Module:
                            // Candidates are read with a cap of 50000 rows from offset 0, however
                            // many rows are loaded on screen.
                            scratchItems = appContext.feedDao.getModuleItems(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup: {
                            FeedGroupFilter filter = new Gson().fromJson(module.getJsonData(), FeedGroupFilter.class);
                            if (filter != null && filter.feedIds != null && filter.feedIds.size() > 0) {
                                scratchItems = appContext.feedDao.getFeedGroupItems(filter, 50000L, 0L);
                            }
                            break;
                        }
                        case All:
                            scratchItems = appContext.feedDao.getAllItems(50000L, 0L);
                            break;
                        case Search:
                            scratchItems = appContext.feedDao.searchItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            scratchItems = appContext.feedStore.queryItems(module, 50000L, 0L);
                            break;
                        case Download:
                            scratchItems = appContext.feedDao.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    for (FeedItem item : scratchItems) {
                        // Kept items are all items, or only read ones when readOnly is set, that
                        // are not starred and whose feed allows deletion or has no metadata entry.
                        if (!readOnly || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed metadataFeed = appContext.feedStore.metadataFeeds.get(item.getFeed().getFeedId());
                                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                                    items.add(item);
                                }
                            }
                        }
                    }
                }

                // deletedCount is the DAO's return value, which the snackbar shows.
                if (items != null) {
                    deletedCount = appContext.feedDao.setItemsDeleted(items, showFeedback);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                // The first run reloads, shows the count with an Undo action for 6 seconds and
                // refreshes the counts. The undo run only reloads.
                if (showFeedback) {
                    reloadItems();
                    scheduleStopRefresh();
                    mainActivity.refreshCounts();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);

                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();
                    mainActivity.updateAdView();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public interface ArticleOpenListenerHolder {
    }

    /**
     * Marks the current list read in the background, then reloads it and refreshes the counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Feed, Media and FeedGroup modules are marked read by module id. FeedQuery runs
                // the stored SQL of the metadata module with the same Guid; only the first match
                // is used. Any other type, and a list without a module (All, a search from it),
                // marks only the items loaded in the adapter, and that list includes the null
                // header and slots.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media"))) {
                    appContext.feedDao.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedGroup")) {
                    appContext.feedDao.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sq : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule m : appContext.metadata.MetadataModules) {
                            if (m.Id == sq.ModuleId && m.Guid.equals(module.getGuid())) {
                                appContext.feedDao.markReadByQuery(sq.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> itemsToUpdate = adapter.getItems();
                    appContext.feedDao.markItemsRead(itemsToUpdate);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        /**
         * Reloading shows the new read state, and refreshCounts updates the totals shown by the
         * activity.
         */
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            reloadItems();
            scheduleStopRefresh();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Deletes or restores one item. With isDelete true it writes the flag, removes the row and
     * offers Undo; with false it restores the item and reloads after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;
        public final boolean isDelete;

        public DeleteItemTask(FeedItem item, boolean isDelete) {
            this.item = item;
            this.isDelete = isDelete;
        }

        /**
         * Undo runs a new task for the same item with isDelete false.
         */
        private void undoDelete(View v) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataFeed = appContext.feedStore.metadataFeeds.get(item.getFeed().getFeedId());
                // The DAO write happens only when the feed allows deletion or has no metadata
                // entry.
                if (metadataFeed == null || metadataFeed.IsAllowDelete) {
                    appContext.feedDao.setDeleted(item, isDelete);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            // Deletion removes the row at once instead of reloading, which keeps the scroll
            // position.
            if (isDelete) {
                adapter.removeItem(item);

                List<FeedItem> items = adapter.getItems();
                if (appContext.feedStore != null) {
                    if (items != null) {
                        items.remove(item);
                    }
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);

                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();
                mainActivity.updateAdView();
            } else {
                // Restoring the item reloads the whole list after 500 ms, so the row reappears
                // where the current query places it.
                Handler handler = new Handler();

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                };

                handler.postDelayed(myRunnable, 500);
            }

            scheduleStopRefresh();
            mainActivity.refreshCounts();
        }
    }

    /**
     * Unsubscribes this moduleId, runs the DAO cleanUp, then pops the back stack to leave the list
     * of the module just unsubscribed.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Both DAO calls run in the background before the screen is left.
            appContext.feedDao.setSubscribed(moduleId, false);
            appContext.feedDao.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Async task for toggling the played state of an item
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Resolved in onPreExecute on the main thread, so the toggle applies to the row that was
         * at that position when the task started.
         */
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();

            try {
                item = getFeedItemAt(position);

                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Four cases, checked in order. A finished item (position equal to a positive
                // duration) resets to 0 and becomes unread; a known non-zero duration moves the
                // position to the end and marks it read; no duration but a positive position
                // resets to 0 and unread; otherwise the position becomes 1 and the item is read.
                // Example: duration 300 and position 120 become 300, read.
                if (item.getEnclosureCurrentPosition() != null
                        && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
                        && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.feedDao.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.feedDao.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.feedDao.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.feedDao.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.feedDao.setRead(item, true);
                        }
                    }
                    appContext.feedDao.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            scheduleStopRefresh();

            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Flips the read state of one row in memory and in the DAO, then redraws only that row and
     * refreshes the counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();

            try {
                item = getFeedItemAt(position);

                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The DAO is written only for the new state; the in-memory flag is changed first,
                // so the row shows the same value when it is redrawn.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.feedDao.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.feedDao.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            scheduleStopRefresh();

            adapter.refreshItem(item);
            mainActivity.refreshCounts();
        }
    }

    /**
     * Async task for toggling the star state of an item
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();

            try {
                item = getFeedItemAt(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) return null;

                // Starring may also mark the item unread when the preference asks for it.
                // Unstarring leaves the read state unchanged.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.feedDao.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.feedDao.setStar(item.getFeedItemId(), true);
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.feedDao.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            scheduleStopRefresh();

            // Only this row is redrawn; the rest of the list is not reloaded.
            adapter.refreshItem(item);
        }
    }

    /**
     * Its own module field hides the fragment's module inside this class, so the list's module is
     * not changed. It holds the module that owns the tapped row's feed.
     */
    public class OpenChannelTask extends BackgroundTask<Void, Void, Void> {
        public Module module;
        public final int position;

        public OpenChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    // The feed is looked up in feedsById, so a row whose feed is not in that map
                    // opens nothing.
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.feedDao.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;
                if (module != null) {
                    // openModule receives the module's type, id and Guid, with both flags set to
                    // true.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
