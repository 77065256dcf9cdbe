/*
 * Builds the forum module's screen on the activity's shared tab strip: it clears whatever tabs are
 * there, adds five, and swaps the child screen in its own frame on each selection. The tab
 * position picks the screen: 0 opens the forum browser, the last opens the account screen, and
 * those in between open a topic list whose mode comes from LIST_MODES at the same index. The
 * listener is added in onViewCreated and removed in onDestroyView because the tab strip belongs to
 * the activity and outlives this view.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.bein.sports.fulHD4k.R;
import com.google.android.material.tabs.TabLayout;

import app.core.constants.AppConstants.DisplayMode;

/**
 * A forum module's screen ("ModuleId"): its tabs in the main screen's tab strip, and the chosen
 * tab's screen below: Forums (the forum tree), Unread, Timeline and Subscribed (topic lists), and
 * Account.
 */
public class ForumModuleFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    private static final int[] TABS = {R.string.forum_tab_forums, R.string.forum_tab_unread, R.string.forum_tab_timeline,
            R.string.forum_tab_subscribed, R.string.account};
    /**
     * Index-aligned with TABS; slot 0 is null because tab 0 opens the browser, and the last tab
     * needs no entry.
     */
    private static final DisplayMode[] LIST_MODES = {null, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Subscribed};

    private TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(R.id.forum_module_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        activity.setTabStripVisibility(View.VISIBLE);
        tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.removeAllTabs();
        // Added unselected, so building the tabs fires no selection before the listener is
        // attached.
        for (int title : TABS) tabs.addTab(tabs.newTab().setText(title), false);
        tabs.addOnTabSelectedListener(this);
        // Tab 0 is selected only when no child screen exists; after a restore the fragment manager
        // has already put one back.
        if (getChildFragmentManager().findFragmentById(R.id.forum_module_frame) == null) tabs.getTabAt(0).select();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabs.removeOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each selection builds a new screen, and replace discards the previous one, so a tab's
        // screen state is not kept when switching tabs.
        long moduleId = getArguments().getLong("ModuleId");
        int position = tab.getPosition();
        Bundle args = new Bundle();
        Fragment screen;
        if (position == 0) {
            screen = new ForumBrowseHostFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position == TABS.length - 1) {
            screen = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            screen = new ForumTopicHostFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", LIST_MODES[position]);
        }
        screen.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.forum_module_frame, screen).commitAllowingStateLoss();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab does nothing, so the screen that is shown stays.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
