/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from audio_list_item and bound by
 * position to its item's title and description. The row the playlist reports as current is drawn
 * bold on the current_track colour. Clicks and context menus are forwarded with the adapter
 * position to two optional listeners, and setPlaylist swaps the data and redraws every row.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A click selects a
 * track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemSelectionListener {
        void onItemSelected(int position);
    }

    public interface ItemMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemSelectionListener selectionListener;
    private final ItemMenuListener menuListener;
    /**
     * May be null, which shows no rows; onBindViewHolder is only reached for positions below
     * getItemCount.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectionListener selectionListener,
                           ItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also redraws the current-track highlight.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Both branches set the background because recycled views keep the last row's style;
        // without the reset a reused row would stay highlighted.
        if (current)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.current_track));
        else
            holder.itemView.setBackgroundResource(0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
            // and the listener receives it unchanged.
            if (selectionListener != null)
                selectionListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null)
                menuListener.buildItemContextMenu(menu, getAdapterPosition());
        }
    }
}
