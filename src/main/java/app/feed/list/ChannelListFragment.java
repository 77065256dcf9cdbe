/*
 * Hosts one module's item list: it returns an empty frame and, on first creation, places a
 * FeedItemListFragment in it with this fragment's own arguments passed on unchanged.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bein.sports.fulHD4k.R;

/** A Feed module's screen: the list of its items (its arguments are the list's: DisplayType, ModuleId). */
public class ChannelListFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.feed_list_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On restore the child fragment manager brings the earlier list back itself, so a new one
        // is added only on a fresh start; replacing again would drop the restored list's state.
        if (savedInstanceState == null) {
            Fragment list = new FeedItemListFragment();
            list.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.feed_list_frame, list).commit();
        }
    }
}
