/*
 * Backs a RecyclerView with a Playlist, treating a null playlist as an empty list in getItemCount
 * and getItem. onCreateViewHolder inflates audio_list_row and wires each row's tap and
 * context-menu callbacks once per holder. onBindViewHolder fills the text and sets the highlight
 * for whichever position the playlist reports as current. setPlaylist replaces the source and
 * redraws every row, while the listeners stay those given to the constructor.
 */
package com.garvevik.racecar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description; the current track's
 * row is highlighted. Taps and context menus are handed to the listeners with the row position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the view would keep showing the rows and count of the old playlist.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder =
                new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is made, because a holder
                // is rebound to other positions; it is RecyclerView.NO_POSITION (-1) when the row
                // has no current adapter position.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // a long press opens the context menu that the listener fills for this row
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check here: RecyclerView binds only positions below getItemCount, which is 0
        // while playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Resource 0 removes the background, so a recycled row that once showed the current track
        // loses its highlight.
        holder.itemView.setBackgroundResource(
                playlist.isCurrentIndex(position) ? R.color.current_track : 0);
    }
}
