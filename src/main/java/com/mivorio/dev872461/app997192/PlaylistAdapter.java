/*
 * Adapts a Playlist to a RecyclerView. Each row is inflated from the given layout and shows the
 * track's title, in bold when the playlist reports that index as current, and its description when
 * there is one. Row holders pass each tap and each context menu request back by adapter position.
 * A tap goes to the selection listener. A context menu is filled first by the context menu
 * listener, then by the adapter's own playback and download items. The playlist can be swapped out
 * or be null, and a null playlist shows no rows.
 */
package com.mivorio.dev872461.app997192;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track's title in bold. A tap selects a
 * track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void buildContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swapping in a playlist redraws every row, because notifyDataSetChanged gives no per-item
     * change information.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : "");
        // The playlist is used here without a null check; binding only happens for positions below
        // getItemCount, which is zero without a playlist. Both typefaces are set explicitly
        // because a recycled row keeps the previous row's style.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // A null or empty description is collapsed with GONE so the title takes its space; VISIBLE
        // is set again for recycled rows that had been collapsed.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * After the screen's own items come the player's and the cache's, in groups 11 to 19 with the
     * track index as item id, as the screen's onContextItemSelected reads them.
     */
    private void buildContextMenu(ContextMenu menu, int index) {
        // The listener's items are added first, so they appear even when no item exists at this
        // index.
        contextMenuListener.buildContextMenu(menu, index);
        AudioItem item = getItem(index);
        if (item == null) {
            return;
        }
        // For example, a remote, non-live track that is current gets groups 11, 12, 13, 15, 16,
        // 17, 18 and 19, while a local track that is not current gets only group 14.
        boolean downloadable = item.isRemote() && !item.source.isLiveStream();
        if (downloadable) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playlist.isCurrentIndex(index)) {
            menu.add(15, index, 0, R.string.audio_context_menu_play);
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (downloadable) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row is no
            // longer bound, and that value is passed on unchanged.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            buildContextMenu(menu, getAdapterPosition());
        }
    }
}
