package app.core.listener;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * The back key for the fragment in front of the main screen: it closes the screens the fragment
 * opened inside itself (sub-forums, topic lists) before the activity goes back.
 */
public class FragmentListener extends OnBackPressedCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public FragmentListener(MainActivity activity, Fragment fragment) {
        super(true);
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().popBackStackImmediate()) return;
        setEnabled(false);
        activity.onBackPressed();
        setEnabled(true);
    }
}
