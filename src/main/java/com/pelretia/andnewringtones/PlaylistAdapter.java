/*
 * Binds each track of a Playlist to a row inflated from the given layout, showing the title (or
 * the url when the title is null or empty) and the description, and activates the row at the
 * current index. Clicks and context menu requests go to the two listeners with the row's adapter
 * position. setPlaylist swaps the list and redraws every row; with a null list no rows are shown.
 */
package com.pelretia.andnewringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Lists a playlist's tracks, a row each, and marks the current track. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must hold views with the ids text1 and text2; without them these
            // fields are null and binding throws.
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list keeps onBindViewHolder from ever running without a list.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so getItem finds an item here and
        // never returns null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title == null || item.title.length() == 0 ? item.url : item.title);
        holder.description.setText(item.description);
        // Changing the playlist's current index does not rebind rows by itself; the mark moves
        // only when rows are bound again, for example after setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row was bound, because
                // rows can move; it is -1 (NO_POSITION) while an update is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
