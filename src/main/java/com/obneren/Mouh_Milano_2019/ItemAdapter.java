/*
 * Binds playlist rows to RecyclerView holders: each holder shows the title (or the uri when there
 * is no title), the description, and, on the current row, "paused" or "now playing". Taps pass the
 * holder's adapter position to the click listener. A long press first lets the ContextMenuCreator
 * add its entries and then appends the row actions, whose group id names the action and whose item
 * id is the row position. The playlist may be null or be replaced, and the row count and items
 * follow it.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the current row
 * the playback state. A tap goes to the ItemClickListener; a long press opens the row's menu,
 * which the ContextMenuCreator fills and this adapter completes with the cache and playback
 * actions that apply to the row.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null: the list then has no rows and getItem gives null.
     */
    private Playlist playlist;

    public ItemAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                       Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * null for an index outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent so its layout params apply, but not attached; RecyclerView
        // attaches the view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = playlist.playbackState;
        // Only the current row shows a state, and only while playback is not stopped. Paused shows
        // "paused", and every other non-stopped state shows "now playing".
        boolean current = playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped;
        holder.state.setText(current ? context.getString(state == AudioService.PlaybackState.Paused
                ? R.string.paused : R.string.now_playing) : "");
        // GONE rather than INVISIBLE, so rows without a state take no space for it.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the cache and playback groups 11 to 19 that apply to the row's track.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioCacheMap cache = playlist.ownerCache();
        // With no cache, the state is NONE and the track counts as not cached, so only playback
        // entries can be added.
        CacheItem.CacheState cacheState = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                || cacheState == CacheItem.CacheState.DOWNLOADING;
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // Groups 11 and 12 appear only for cacheable, non-live tracks that are neither cached nor
        // queued or downloading. Once a download is queued, group 13 takes their place.
        if (item.isCacheable() && !item.trackType.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play (14) and pause (16) never both appear: pause appears only on the current row while
        // it is playing. For example, a paused current row gets play, stop (17) and rewind (18).
        if (!current || state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // Delete appears whenever the file is cached, whatever the playback state.
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            state = (TextView) view.findViewById(R.id.item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index after moves, or NO_POSITION (-1)
            // while the adapter is mid-update; it is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The creator's entries are added first, so the row actions follow them in the menu.
            // addRowActions adds nothing when the position has no item.
            menuCreator.onCreateItemContextMenu(menu, position);
            addRowActions(menu, position);
        }
    }
}
