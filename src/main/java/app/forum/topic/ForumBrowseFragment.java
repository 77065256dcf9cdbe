/*
 * Shows one level of a module's forum tree as a two-line list of forum names and descriptions. The
 * module's ForumInfo comes from the app's forumStore; if its forumTree is still null, the forums
 * are loaded on a background task first, and the list is filled only if that succeeds. Tapping a
 * forum opens either another browser one level down or, for a leaf, that forum's topic list.
 * Either one replaces a frame in the parent fragment and is added to the parent's back stack.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.constants.AppConstants.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumSummary;
import app.core.util.ErrorLogger;

/**
 * The child forums of "ForumId" in the forum tree of module "ModuleId" (the top level without
 * ForumId). A forum with sub-forums opens another of these lists, a leaf its topics, in the parent
 * fragment's frames, as ForumTopicFragment.openForumFragment chooses.
 */
public class ForumBrowseFragment extends Fragment {
    private ApplicationContext appContext;
    private long moduleId;
    private ForumInfo forumData;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        listView = new ListView(getActivity());
        listView.setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
        // Without a ForumId, the list shows the forums whose parentId is "-1".
        final String forumId = getArguments().getString("ForumId", "-1");
        forumData = appContext.forumStore.getForumInfo(moduleId);
        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Loads only when forumTree is null; any exception is logged and reported as
                    // false instead of being thrown.
                    if (forumData.forumTree == null) appContext.forumStore.loadForums(moduleId);
                    return true;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                // The task can finish after the fragment is detached; without this check
                // getActivity would be null for the adapter or the toast.
                if (!isAdded()) return;
                if (loaded) {
                    showChildren(forumId);
                } else {
                    Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void showChildren(String forumId) {
        final List<ForumSummary> children = new ArrayList<>();
        // Scans all forums once for this level and keeps those whose parentId equals forumId, in
        // the order of forumData.forums.
        for (ForumSummary forum : forumData.forums) {
            if (forum.parentId.equals(forumId)) children.add(forum);
        }
        // simple_list_item_2 has two text views; the base getView fills text1 with toString, so
        // both lines are set explicitly below.
        listView.setAdapter(new ArrayAdapter<ForumSummary>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, children) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).forumName);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).description);
                return row;
            }
        });
        // The captured children list maps a tapped position straight to its ForumSummary.
        listView.setOnItemClickListener((parent, row, position, id) -> open(children.get(position)));
    }

    private void open(ForumSummary forum) {
        // A forum has sub-forums if it is flagged as a category or if any forum names it as
        // parent; for example, a non-category forum with one child still opens another browser
        // list.
        boolean hasSubForum = forum.isCategory;
        for (ForumSummary other : forumData.forums) {
            if (other.parentId.equals(forum.forumId)) hasSubForum = true;
        }
        Bundle args = new Bundle();
        Fragment next;
        int frame;
        String tag;
        // The two targets read different argument keys: this class uses ModuleId and ForumId,
        // while the topic list uses the ARG_ keys plus Browse mode.
        if (hasSubForum) {
            next = new ForumBrowseFragment();
            args.putString("ForumId", forum.forumId);
            args.putLong("ModuleId", moduleId);
            frame = R.id.forum_browse_root_frame;
            tag = "ForumBrowseFragment";
        } else {
            next = new ForumTopicFragment();
            args.putString("ARG_FORUM_ID", forum.forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            frame = R.id.forum_topic_root_frame;
            tag = "ForumTopicFragment";
        }
        next.setArguments(args);
        // Replaces a frame in the parent's layout, so the parent must hold both frame ids, and the
        // back stack entry lets Back return to this list. commitAllowingStateLoss lets a tap near
        // state saving go through, but then the step is not kept in saved state.
        getParentFragment().getChildFragmentManager().beginTransaction().replace(frame, next, tag).addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
    }
}
