/*
 * Shows the browse list for one forum module inside a root layout. onCreateView reads the module
 * id from the arguments and inflates the container. onResume registers a FragmentListener with the
 * hosting MainActivity. onActivityCreated posts a runnable that adds a ForumBrowseFragment child
 * with the same module id into the container frame. The child is looked up by tag first, so one
 * that the child fragment manager already holds is not added a second time.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.core.listener.FragmentListener;
import app.core.util.ErrorLogger;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.bein.sports.fulHD4k.R;

/**
 * Hosts the forum browse list for one forum module, adding it as a child fragment after
 * this fragment's activity is created.
 */
public class ForumBrowseHostFragment extends Fragment {
	private ApplicationContext context;
	private long moduleId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments bundle must be set, or this throws; if the key is missing, getLong yields
		// 0.
		moduleId = getArguments().getLong("ModuleId");		
		
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			setMenuVisibility(true);
			
			final MainActivity activity = (MainActivity) getActivity();
			activity.setFragmentListener(new FragmentListener(activity, ForumBrowseHostFragment.this));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (ApplicationContext) getActivity().getApplicationContext();
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {		
			// A delay of 0 still defers the child transaction to a later message on the main
			// looper, after this lifecycle callback has returned.
			new Handler().postDelayed(new Runnable() {
			    @Override
			    public void run() {
					// The fragment may have been removed before the message runs, and in that case
					// the runnable returns without touching the child fragment manager.
					if (ForumBrowseHostFragment.this.isAdded() == false) return;					
		        	
	            	Fragment browse = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment"); 
	            	if (browse == null) {
		            	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		            	ForumBrowseFragment browseFragment = new ForumBrowseFragment();
						Bundle browseArgs = new Bundle();
						browseArgs.putLong("ModuleId", moduleId);
						browseFragment.setArguments(browseArgs);
						// The child is kept across configuration changes, so the tag lookup above
						// can find it again rather than adding another.
						browseFragment.setRetainInstance(true);
						ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();  
	            	}			    	
			    }
			}, 0);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}	
	}	

}
