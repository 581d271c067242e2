/*
 * Shows the rows of a Playlist that it reads live by reference, so edits to that object appear on
 * the next bind. A null playlist gives zero rows and a null item. When a row is bound, its title,
 * its description and a state icon on the current track are drawn. Each ViewHolder passes its
 * clicks and context-menu requests to the two callbacks, with the row position read at the moment
 * of the event.
 */
package com.fennelio.musik1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and marks the current track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives a click on a row
     */
    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Fills the context menu of a row
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (may be null).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the count and the contents may differ from the old list.
        notifyDataSetChanged();
    }

    /**
     * @return the item at the position, or null when there is none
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
        // Passing the parent lets the row layout's params resolve. Passing false leaves adding the
        // view to RecyclerView.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 while playlist is null.
        // The current row shows the pause icon while the state is Playing, and the play icon for
        // Preparing, Paused or Stopped.
        if (playlist.isCurrentIndex(position)) {
            holder.indicator.setImageResource(playlist.playerState == AudioService.PlayerState.Playing
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles stay aligned with the current row.
            holder.indicator.setVisibility(View.INVISIBLE);
        }
        String title = item.title;
        // Falls back in order: a title of "" with uri "a.mp3" shows "a.mp3"; if both are empty, it
        // shows the track_has_no_title text.
        if (TextUtils.isEmpty(title)) {
            title = TextUtils.isEmpty(item.uri) ? context.getString(R.string.track_has_no_title) : item.uri;
        }
        holder.title.setText(title);
        holder.description.setText(item.description);
        // GONE removes the empty line from the layout, so a row without a description is shorter.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds the views of a row and passes its clicks and long presses on with the row's position.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final ImageView indicator;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            indicator = (ImageView) view.findViewById(R.id.row_indicator);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects moves since binding. It can be RecyclerView.NO_POSITION
            // (-1) while a layout change is pending.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
