/*
 * Lists the conversations in one forum module's conversation box, page by page, in a ListView with
 * a spacer header and a loading footer. onActivityCreated resolves the module, builds the list and
 * starts the first ConversationLoadTask. That task fetches page + 1 in the background; its
 * onPostExecute advances page, creates or extends the ConversationAdapter, and removes the footer
 * once a short page arrives. Scrolling to the last row loads the next page, while the refresh item
 * and a RESULT_FIRST_USER result for request 8 reload from page 0. A tap stores the conversation
 * in shared forum state and reports it to the host activity through
 * OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.api.result.ListResult;
import app.core.model.forum.ConversationBox;
import app.core.model.forum.ForumConversation;
import app.core.data.forum.ForumInfo;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bein.sports.fulHD4k.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	private ApplicationContext context;
	private ForumInfo module;
	/**
	 * The menu refresh only starts a load when this is null or finished, and the scroll listener
	 * only when it is non-null and finished.
	 */
	private ConversationLoadTask loadTask;
	private ConversationAdapter adapter;
	private View footerView;
	
	private long moduleId;
	private ListView listView;
	private TextView emptyView;
	
	//Paging variables
	private int page = -1;
	/**
	 * page holds the index of the last page loaded, -1 before any; each load asks for page + 1
	 * with this many items, so the first load requests page 0 with 20.
	 */
	private int pageSize = 20;
	/**
	 * Becomes false once a page shorter than pageSize arrives; it also records whether footerView
	 * is attached, which is why the reload paths re-add the footer only when it is false.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	private OnConversationSelectedListener listener;

	public interface OnConversationSelectedListener {
	    /** Called when a list item is selected */
	    public void onConversationSelected(Long moduleId, String conversationId);
	}	
	
	/**
	 * Resolves actionBarSize against the activity's theme and returns it in pixels, or -1 if the
	 * attribute has no value; it sizes the header spacer so the first row starts below the action
	 * bar.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int[] attr = new int[] {androidx.appcompat.R.attr.actionBarSize};	        
		final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attr);                
		final int toolbarHeight = ta.getDimensionPixelSize(0, -1);
		ta.recycle();		
		return toolbarHeight;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);	
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed so onCreateOptionsMenu is called and the refresh and new-conversation items
		// appear.
		setHasOptionsMenu(true);
		
		context = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);	

		try {
			MenuItem refresh = menu.findItem(R.id.menu_refresh);
			MenuItem newconversation = menu.findItem(R.id.menu_new_conversation);
			
			// A white action bar gets grey icons and any other colour gets white ones, so the
			// icons stay visible against the bar.
			if (ColorUtils.parseColor(context.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
				refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(context, refresh, R.color.white);
				
				newconversation.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(context, newconversation, R.color.white);			
			} else {
				refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(context, refresh, R.color.grey600);
				
				newconversation.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(context, newconversation, R.color.grey600);					
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}		
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Signed-out users are sent to sign-in instead. The compose screen is started from the
		// activity with request code 8, the code onActivityResult checks.
		if (id == R.id.menu_new_conversation) {
			if (module.isSignedIn() == false) {
				Intent intent = new Intent(context, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(context, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);			
			}
		} else if (id == R.id.menu_refresh) {
			// A refresh is ignored while a load is running. Otherwise the rows are cleared and
			// hidden, page goes back to -1 so the next load asks for page 0, and the footer is
			// re-added if a short page had removed it. For example, after page 0 returned 7 items,
			// hasMore is false and the footer is gone.
			if ((loadTask == null) || (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				if (!hasMore) listView.addFooterView(footerView);
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onResume() {
		super.onResume();	
        setMenuVisibility(true);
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View view = getView();		
		try {
			androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);   
    		actionBar.setHomeButtonEnabled(true); 
    		
    		moduleId= getArguments().getLong("ARG_MODULE_ID"); 
    		
    		// The module is resolved once here and used later for the signed-in check in
    		// onOptionsItemSelected.
    		module = context.forumStore.getForumInfo(moduleId);			
			
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (context.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));		    		
	    	} else {
	    		emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
	    	}		
			
			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);	
			
			//Padding
        	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(context, 2.0f));
    		// The spacer is as tall as the action bar plus 2 dp. As a header it takes list
    		// position 0, which is why openConversation subtracts 1 from the clicked position.
    		View paddingView = new View(getActivity());
    		paddingView.setLayoutParams(lp);
    		paddingView.setMinimumHeight(getActionBarHeight());
    		paddingView.setClickable(true);
    		listView.addHeaderView(paddingView);
    		
        	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				openConversation(position);
    			}
    		});
        	
    		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    		    @Override
    		    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    		    	// This triggers when the last visible row is the last row, footer included.
    		    	// For example, with 22 rows (header, 20 conversations, footer), a first
    		    	// visible index of 12 and 10 visible rows sum to 22, so the next page loads if
    		    	// the previous task has finished.
    		    	if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
    		    		if (loading == false && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {				    		    			
    		    			loadTask = new ConversationLoadTask();		    			
    		    			loadTask.execute();		    			
    	        		}		        	
    		    	}
    		    }

    		    @Override
    		    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    		    }
    		});
    		
    		// The footer shows only while more pages are expected; onPostExecute removes it after
    		// a short page. Like the header, it is added before any setAdapter call, and it is
    		// clickable so that taps on it never reach the item click listener either.
    		if (hasMore) {
    			LayoutInflater inflater = LayoutInflater.from(ForumConversationBoxFragment.this.getActivity());
    			footerView = inflater.inflate(R.layout.footer_loading, listView, false);
    			footerView.setClickable(true);
    			listView.addFooterView(footerView);
    		}    		
			
			// When the view is rebuilt but this fragment instance survives, a finished earlier
			// load is reused. The existing adapter is reattached, and the list or the empty view
			// is shown depending on its count, with no new fetch. A load still running attaches
			// its own results in onPostExecute.
			if ((loadTask != null) && (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) && (adapter != null)) {
                if (adapter.getCount() > 0) {
                	listView.setAdapter(adapter);
        			listView.setVisibility(View.VISIBLE);	
        			emptyView.setVisibility(View.GONE);
        		} else {
        			listView.setAdapter(adapter);
        			listView.setVisibility(View.GONE);	
        			emptyView.setVisibility(View.VISIBLE);
        		}
			} else if ((loadTask != null) && (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) && (adapter == null)) {				
				listView.setAdapter(adapter);
    			listView.setVisibility(View.GONE);	
    			emptyView.setVisibility(View.VISIBLE);
			} else if (loadTask == null) {
				loadTask = new ConversationLoadTask();			
				loadTask.execute();		
			}					
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_FIRST_USER result for request 8 reloads from page 0 the same way the refresh
		// item does.
		if (requestCode == 8) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				if (!hasMore) listView.addFooterView(footerView);
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();				
			}			
		}
	}	
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	     
	    // Make sure that container activity implement the callback interface
	    try {
	        // openConversation calls this callback on every row tap.
	        listener = (OnConversationSelectedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnHeadlineSelectedListener");
	    }
	}	
	
	private void makeProgressVisible() {
		try {
			// A failed lookup, for example with no view, is logged rather than thrown.
			ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}		
	}
	
	/**
	 * The bar fades out and is set GONE only when the animation ends, through
	 * HideProgressListener; without a view nothing happens.
	 */
	private void animateHideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progress = getView().findViewById(R.id.progress);
				Animation hideProgressAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				hideProgressAnimation.setAnimationListener(new HideProgressListener(progress));		
				progress.startAnimation(hideProgressAnimation);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}		
	}	
	
	/**
	 * Keeps the faded bar so its visibility can be switched to GONE once the fade-out animation
	 * finishes.
	 */
	class HideProgressListener implements Animation.AnimationListener {
    	private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
        }
    	
		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
    }	
	
	private void openConversation(int position) {
		// The position counts the header spacer, so list position 1 is adapter item 0. The item is
		// stored in forumState.selectedConversation before the callback runs.
		ForumConversation item = adapter.getItem(position - 1);
		context.forumState.selectedConversation = item;
		listener.onConversationSelected(moduleId, item.id);	
	}	

	///////////
	// TASKS //
	///////////
	
	class ConversationLoadTask extends BackgroundTask<Void, Void, ListResult<ConversationBox>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			makeProgressVisible();
		}

		@Override
		public ListResult<ConversationBox> doInBackground(Void... params) {			
			try {			
				// Asks for the page after the last one loaded. Because page advances only in
				// onPostExecute after a success, a failed load leaves it unchanged and the next
				// attempt requests the same page.
				return context.forumStore.getConversationBox(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				// A failure returns null, which onPostExecute handles like an unsuccessful result.
				return null;
			}
		}

		@Override
		public void onPostExecute(ListResult<ConversationBox> result) {
			// Results that arrive after the fragment is detached are dropped without touching
			// views.
			if (!ForumConversationBoxFragment.this.isAdded()) return;
			
			// Success needs a non-null, successful result with a conversation list. An empty list
			// still counts and advances page.
			if ((result != null) && (result.success) && (result.data != null) && (result.data.conversations != null) && (result.data.conversations.size() >= 0))  {
				// Process results
				page++;					
				
				// The first successful page builds the adapter over that page's list, using the
				// card layout for the current theme; later pages are appended. The getAdapter
				// check reattaches the adapter to a ListView that was rebuilt in between.
				if (adapter == null) {
					if (context.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(ForumConversationBoxFragment.this.context, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);	
					} else {
						adapter = new ConversationAdapter(ForumConversationBoxFragment.this.context, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);	
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null) listView.setAdapter(adapter);
				}
				
				// reset hasMore state
				if (result.data.conversations.size() < pageSize) {
					// A page shorter than pageSize marks the end, for example 13 of 20. A full
					// final page of exactly 20 keeps hasMore true until the next load returns 0
					// items.
					hasMore = false;
				}
				
				if (!hasMore) listView.removeFooterView(footerView);		
				
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);				
					emptyView.setVisibility(View.GONE);
				}	
				
				// After the first page, the list scrolls to the row just below the header spacer.
				if (page == 0) listView.setSelectionAfterHeaderView();
				loading = false;
				animateHideProgress();
			} else {
				// Rows of earlier pages stay; only a list with none shows the empty view.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				
				String errorMessage = null;
				// The server's message is shown when it is non-empty; otherwise the generic error
				// string is used.
				if ((result != null) && (result.errorMessage != null) && (result.errorMessage.length() > 0)) {
					errorMessage = result.errorMessage;
				} else {
					errorMessage = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();							
			}
			animateHideProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}	
	
	/////////////
	// ADAPTER //
	/////////////
	
	class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		private List<ForumConversation> conversations;
		private ApplicationContext context;
		private LayoutInflater inflater;
		private int layoutResId;

		/**
		 * resourceId goes to ArrayAdapter, but getView inflates rows from layoutResId, the themed
		 * card layout.
		 */
		public ConversationAdapter(Context context, int resourceId, List<ForumConversation> conversations, int layoutResId) {
			super(context, resourceId, conversations);
			this.context = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {			
				ViewHolder holder;
				if (convertView == null) {
					// Each new row caches its child views in a ViewHolder tag, so recycled rows
					// skip the findViewById lookups.
					convertView = this.inflater.inflate(layoutResId, null, false);
					
					holder = new ViewHolder();
					
					holder.authorView = convertView.findViewById(R.id.conversationauthor);
					holder.timeView = convertView.findViewById(R.id.conversationtime);
					holder.titleView = convertView.findViewById(R.id.conversationtitle);
					holder.contentView = convertView.findViewById(R.id.shortcontent);
					holder.avatarView = convertView.findViewById(R.id.usericon);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				ForumConversation conversation = conversations.get(position);
				
				String userName = null;
				String avatar = null;
				
				// The display name and avatar come from the participants entry keyed by the author
				// value. The username arrives as bytes and is decoded with the platform default
				// charset. Without an entry, the raw author value and a default avatar are shown.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.author)) {
						HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.participants.get(conversation.author);
						if (userInfo.containsKey("icon_url")) avatar = (String) userInfo.get("icon_url");
						if (userInfo.containsKey("username")) userName = new String((byte[]) userInfo.get("username"));
					}		
				}
					
					// Avatar
		        	if (avatar != null && avatar.length() > 0) {
		    			Uri uri = Uri.parse(avatar);
		    			// Passing the old controller lets the image loader reuse the one already
		    			// on a recycled row's view.
		    			com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatarView.getController()).build();          
		    			holder.avatarView.setController(controller);	        	
		        	} else {
		        		if (context.themeManager.isDarkTheme()) {
		        			holder.avatarView.setImageResource(R.drawable.default_avatar_dark);	
		        	    } else {
		        	    	holder.avatarView.setImageResource(R.drawable.default_avatar_light);
			        	}
		        	}					
				
				
				String authorName = userName != null ? userName : conversation.author;
				holder.authorView.setText(authorName);	
		
				if (conversation.time != null) {
					holder.timeView.setVisibility(View.VISIBLE);				
					// A conversation from today shows only its time and an older one shows its
					// date, both in the device's default time zone.
					if (DateUtils.isSameDay(conversation.time, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(context, conversation.time, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(context, conversation.time, TimeZone.getDefault()));
					}
				} else {
					// With no time, the view stays visible but is emptied, so a recycled row does
					// not keep another conversation's time.
					holder.timeView.setVisibility(View.VISIBLE);						
					holder.timeView.setText("");
				}
				
				// Colours are set on every bind, because a recycled row could have been styled by
				// an earlier bind.
				if (context.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));			
		    	} else {
		    		holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
		    		holder.timeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
		    		holder.authorView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
		    		holder.contentView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
		    	}				
				
				// A null or empty title hides the title view, and any other title shows it again
				// on recycled rows.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);				
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);							
				}						
	        									
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}	
	
	/**
	 * Holds the cached child views of one card row, stored as that row's tag.
	 */
	class ViewHolder {
		TextView authorView;
		TextView timeView;
		TextView titleView;
		TextView contentView;
		SimpleDraweeView avatarView;
	}
}
