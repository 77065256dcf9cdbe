package app.feed.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.manager.Preferences;
import com.bein.sports.fulHD4k.R;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateUtils;

/**
 * The rows of an item list: a header row at position 0, ad slots (null entries) and items. An item
 * row shows its title (greyed once read), feed and date, and its star, download and playing state.
 * Item rows use the layout the list's layout names; their view type is that layout, so lists of
 * other layouts sharing the view pool never swap rows. The module, feeds and modules (an item holds
 * its feed's title), second layout (rows with three images, which the items don't carry), layout
 * flags, prefs and span count are taken as the list passes them.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
    private static final int HEADER = -1;
    private static final int AD_SLOT = 0;

    private final ApplicationContext appContext;
    private final int itemLayoutRes;
    private final int spacingPx;
    private List<FeedItem> items;
    private boolean active = true;

    public FeedItemAdapter(Context context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayoutRes, int secondLayoutRes, int spacingPx,
                           boolean grid, boolean list, String layout, Preferences layoutPrefs, int fullSpan) {
        this.appContext = (ApplicationContext) context.getApplicationContext();
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.spacingPx = spacingPx;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView info;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feed_item_title);
            info = view.findViewById(R.id.feed_item_info);
            state = view.findViewById(R.id.feed_item_state);
        }
    }

    /** Null for the header and the ad slots. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void appendItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position < 0) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void refreshItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) notifyItemChanged(position);
    }

    /** An active list is on screen; coming back, its rows are drawn again. */
    public void setActive(boolean active) {
        if (active && !this.active) notifyDataSetChanged();
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return HEADER;
        return items.get(position) == null ? AD_SLOT : itemLayoutRes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == HEADER) {
            // 1 px high: a row of no height counts as not shown, and the list would seem scrolled.
            view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(viewType == AD_SLOT ? R.layout.feed_ad_slot : viewType, parent, false);
            ((RecyclerView.LayoutParams) view.getLayoutParams()).bottomMargin = spacingPx;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) return;
        item.isPlaying = item.getFeedItemId().equals(appContext.playingItemId);
        item.playState = appContext.playingState;

        holder.title.setText(item.getTitle());
        holder.title.setTextColor(appContext.getResources().getColor(item.getIsRead() ? R.color.theme_light_footer : R.color.main_text_light, null));
        holder.info.setText(item.getFeed().getTitle() + " · " + DateUtils.formatDate(appContext, item.getPubDate(), TimeZone.getDefault()));

        List<String> state = new ArrayList<>();
        if (item.getIsStar()) state.add(appContext.getString(R.string.feed_starred));
        if (item.DownloadState >= 0 && item.DownloadState <= 4) {
            String download = appContext.getResources().getStringArray(R.array.feed_download_states)[item.DownloadState];
            state.add(item.DownloadState == Download.STATE_DOWNLOADING ? download + " " + Math.round(item.PercentDownloaded) + "%" : download);
        }
        if (item.isPlaying) state.add(appContext.getString(R.string.feed_playing));
        holder.state.setText(TextUtils.join(" · ", state));
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
