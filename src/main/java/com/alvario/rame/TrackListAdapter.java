/*
 * Shows a Playlist as one-line rows and turns taps and long presses on them into playlist
 * positions. The row at the playlist's current index gets CURRENT_MARK before its title, a bold
 * face and the selected state, and every other row is reset to plain. Listeners get positions read
 * from the holder when the event happens, and setPlaylist swaps the whole list and redraws every
 * row.
 */
package com.alvario.rame;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of the playlist: the track titles, the current one marked with "▶" and bold. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    /**
     * Gets the adapter position of the tapped row; the click handler never passes NO_POSITION
     * here.
     */
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the long-press menu for the row at that position.
     */
    public interface TrackContextListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The trailing space keeps the mark apart from the title.
     */
    static final String CURRENT_MARK = "\u25B6 ";

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * May be null: getItem and getItemCount then treat the list as empty, so no row is bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated unattached because the RecyclerView adds the view itself; the cast needs the
        // layout's root to be a TextView, which Row keeps as its title.
        final Row row = new Row((TextView) inflater.inflate(R.layout.audio_track_row, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on each click, not when the holder is made, since one holder is reused for
                // many positions; NO_POSITION, given while the row's data is changing, is dropped.
                int position = row.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        // Makes the row long-clickable: a long press opens the menu the listener fills.
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                int position = row.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextListener != null) {
                    contextListener.buildTrackContextMenu(menu, position);
                }
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        row.title.setText(current ? CURRENT_MARK + item.title : item.title);
        // The face and the selected state are set in both cases because a recycled row may still
        // carry them from the current track.
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.itemView.setSelected(current);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;

        Row(TextView view) {
            super(view);
            title = view;
        }
    }
}
