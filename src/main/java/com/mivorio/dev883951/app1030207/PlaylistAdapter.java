/*
 * Binds a Playlist's AudioItems to RecyclerView rows inflated from the layout given at
 * construction. Each row shows its title and description, and the current row alone can also show
 * an icon for the playlist's player state. Each ViewHolder keeps the position it was last bound to
 * and hands it to the click or context-menu listener given to the adapter. setPlaylist swaps the
 * data and redraws every row, and a null playlist shows no rows.
 */
package com.mivorio.dev883951.app1030207;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, the current track marked
 * with the player's state. A tap plays the row's track; a long press opens its context menu, whose
 * choice reaches the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: getItem then returns null and getItemCount 0, so onBindViewHolder is never
     * reached with a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since both the number of tracks and which one is current may have
        // changed.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Stored for the tap and long-press handlers, which report this position; holders are
        // reused, so it is overwritten on every bind.
        holder.position = position;
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows other than the current one count as Stopped, so only the current row can show an
        // icon. For example, a Paused current track shows ic_media_pause, and any other state but
        // Stopped shows ic_media_play.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // Activated marks the current row even when the player is stopped and no icon shows.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        if (state == AudioService.State.Stopped) {
            // INVISIBLE rather than GONE keeps the icon's space in the row, so the text does not
            // shift as the state changes.
            holder.state.setVisibility(View.INVISIBLE);
            holder.state.setContentDescription(null);
        } else {
            holder.state.setImageResource(state == AudioService.State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // The enum name serves as the spoken description of the icon.
            holder.state.setContentDescription(state.name());
            holder.state.setVisibility(View.VISIBLE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        int position;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, position);
        }
    }
}
