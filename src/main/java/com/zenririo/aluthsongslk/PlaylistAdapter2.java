package com.zenririo.aluthsongslk;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The podcast list adapter: PlaylistAdapter's rows, plus each episode's cache state and saved
 * position, read from the cache listener when there is one.
 */
public class PlaylistAdapter2 extends PlaylistAdapter {

    /**
     * Implemented by the screens that load their banner again after a delay.
     */
    public interface AdLoadListener {
        void onDelayedAdLoad();
    }

    /**
     * Marks the screens as ad callers.
     */
    public interface AdCallback {
    }

    private AudioCacheListener cache;

    public PlaylistAdapter2(Context context,
                            PlaylistAdapter.ItemClickListener clickListener,
                            PlaylistAdapter.ContextMenuListener menuListener,
                            Playlist playlist,
                            AudioCacheListener cache,
                            int rowLayoutRes) {
        super(context, clickListener, menuListener, playlist, rowLayoutRes);
        this.cache = cache;
    }

    /**
     * Sets the cache the rows read their states from; null stops using it. Redraws the list.
     */
    public void setCacheListener(AudioCacheListener cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** Podcast rows also show the episode's date, which the feed's pubDate fills into year. */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = playlist.getItem(position);
        TextView dateView = (TextView) holder.itemView.findViewById(R.id.row_date);
        if ((item.year != null) && (item.year.length() > 0)) {
            dateView.setText(DateUtils.formatDateTime(context, DateParser.parse(item.year).getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
            dateView.setVisibility(View.VISIBLE);
        }
        else {
            dateView.setVisibility(View.GONE);
        }
    }

    /**
     * The cache state of the item, with its saved position when it has one. Without a cache
     * entry, the current row shows the player state.
     */
    @Override
    protected String getStatusText(AudioItem item, boolean current) {
        if (cache == null) {
            return super.getStatusText(item, current);
        }

        String status;
        switch (cache.getStatus(item.uri)) {
            case QUEUED:
                status = context.getString(R.string.cache_state_queued);
                break;
            case DOWNLOADING:
                status = context.getString(R.string.cache_state_downloading);
                break;
            case DOWNLOADED:
                status = context.getString(R.string.cache_state_downloaded);
                break;
            case READY:
                status = context.getString(R.string.cache_state_ready);
                break;
            case PLAYING:
                status = context.getString(R.string.cache_state_playing);
                break;
            case STREAMING:
                status = context.getString(R.string.cache_state_streaming);
                break;
            case PAUSED:
                status = context.getString(R.string.cache_state_paused);
                break;
            case STOPPED:
                status = context.getString(R.string.cache_state_stopped);
                break;
            case CANCELLED:
                status = context.getString(R.string.cache_state_cancelled);
                break;
            case ERROR:
                status = context.getString(R.string.cache_state_error);
                break;
            default:
                return super.getStatusText(item, current);
        }

        // The saved position is in ms, -1 when there is none.
        int position = cache.getProgress(item.uri);
        if (position > 0) {
            status = context.getString(R.string.cache_state_with_position,
                                       status,
                                       DateUtils.formatElapsedTime(position / 1000));
        }
        return status;
    }
}
