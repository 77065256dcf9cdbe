/*
 * Shows the start screen's list by placing a FeedItemListFragment with no arguments into its own
 * empty frame on first creation.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bein.sports.fulHD4k.R;

/** The start screen: the list of all items. */
public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.feed_list_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After a restore the child fragment manager has already put the list back, so only a
        // fresh start adds one.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.feed_list_frame, new FeedItemListFragment()).commit();
        }
    }
}
