/*
 * Binds a Playlist to RecyclerView rows, reading the title and the current index from the playlist
 * each time a row is bound. The two listeners come from the owner and get only adapter positions,
 * so the owner resolves those against its own playlist.
 */
package com.cynelor.lagugeishaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one title per row, the current track in bold. A tap plays the
 * row's track; a long press opens the row's context menu, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and may be null. getItemCount treats null as zero rows, so onBindViewHolder is never
     * reached for a null playlist.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is redrawn because both the rows and the bold current row may have changed with
     * the new list.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(this.inflater.inflate(R.layout.audio_track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = this.playlist.getItem(position);
        // A position with no item shows an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        // Holders are reused, so the typeface is set on every bind. Without the NORMAL branch, a
        // recycled row that was once current would stay bold.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * One holder per row. It is its own click and context-menu listener and forwards both to the
     * adapter's listeners with the row's current adapter position.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;

        TrackHolder(View view)
        {
            super(view);
            this.title = view.findViewById(R.id.item_title);
            view.setOnClickListener(this);
            // Makes the row long-clickable; the menu it opens is the activity window's context
            // menu, so the choice goes to onContextItemSelected.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is read at click time, not stored at bind time, so it stays right
            // after rows move. During a removal it can be RecyclerView.NO_POSITION (-1), and the
            // listener gets that value as is.
            TrackAdapter.this.clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The listener fills the menu. The position lets it tie the later
            // onContextItemSelected choice to a track.
            TrackAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
