package com.zenririo.aluthsongslk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per item. Positions are playlist indexes.
 * The row of the playlist's current index is activated and shows the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told about a row click with the row's position (-1 for a row no longer bound).
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the views of one row (ids from layout playlist_row_content).
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            statusView = (TextView) row.findViewById(R.id.row_status);
        }
    }

    protected final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    protected Playlist playlist;
    private final int rowLayoutRes;

    public PlaylistAdapter(Context context,
                           ItemClickListener clickListener,
                           ContextMenuListener menuListener,
                           Playlist playlist,
                           int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swaps the playlist shown and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the AudioItem at position, or null outside the list.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final ViewHolder holder = new ViewHolder(row);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press builds the menu through the listener. The activity's own
        // onContextItemSelected handles the items.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        if ((item.title != null) && (item.title.length() > 0)) {
            holder.titleView.setText(item.title);
        }
        else {
            holder.titleView.setText(R.string.track_has_no_title);
        }
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        if ((item.description != null) && (item.description.length() > 0)) {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        String status = getStatusText(item, current);
        if (status != null) {
            holder.statusView.setText(status);
            holder.statusView.setVisibility(View.VISIBLE);
        }
        else {
            holder.statusView.setVisibility(View.GONE);
        }

        holder.itemView.setActivated(current);
    }

    /**
     * @return the row's status line, or null for none. Only the current row has one here: the
     * player state the screens copy into the playlist, unless stopped.
     */
    protected String getStatusText(AudioItem item, boolean current) {
        if (!current) {
            return null;
        }
        switch (playlist.playerState) {
            case Preparing:
                return context.getString(R.string.player_state_preparing);
            case Playing:
                return context.getString(R.string.player_state_playing);
            case Paused:
                return context.getString(R.string.player_state_paused);
            default:
                return null;
        }
    }
}
