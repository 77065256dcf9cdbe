package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.bein.sports.fulHD4k.R;

import app.core.listener.FragmentListener;

/**
 * Holds a topic list (its arguments handed on) in a view with both frames the list opens forums
 * (forum_browse_root_frame, where the list itself sits) and topics (forum_topic_root_frame) in.
 */
public class ForumTopicHostFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A forum opened over the list (in the back stack) alone answers the menus; the list's own
        // resume would show its menu again, hence the second hook.
        getChildFragmentManager().addOnBackStackChangedListener(this::coverList);
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                coverList();
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) == null) {
            Fragment list = new ForumTopicFragment();
            list.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, list).commit();
        }
    }

    /** The list in forum_browse_root_frame has its menu and user-visible hint while the back stack is empty. */
    private void coverList() {
        Fragment list = getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        boolean shown = getChildFragmentManager().getBackStackEntryCount() == 0;
        if (list != null) {
            list.setMenuVisibility(shown);
            list.setUserVisibleHint(shown);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setFragmentListener(new FragmentListener(activity, this));
    }
}
