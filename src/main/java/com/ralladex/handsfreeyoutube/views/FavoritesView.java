/*
 * A RecyclerView that lists a playlist's videos under one header row showing the video count.
 * Adapter position 0 is the header and position n is video n - 1, so callers pass video indexes
 * and the view shifts them by one. Row taps and popup menu choices are forwarded to a single
 * Listener together with the bound video. setPlaylist must be called before the list is laid out,
 * since the adapter reads the playlist without a null check.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.model.Video;

public class FavoritesView extends RecyclerView {
    public interface Listener {
        void onVideoShare(Video video);
        void onVideoRemove(Playlist playlist, Video video, int index);
        void onVideoClick(Video video);
    }

    private Listener listener;
    private Playlist playlist;

    public FavoritesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoritesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new PlaylistAdapter());
        addItemDecoration(new SpacingDecoration(context));
    }

    /**
     * Notifies the adapter there are inserted videos.
     */
    public void notifyVideoInserted(int index) {
        // The header occupies adapter position 0, so video index 2 is adapter position 3.
        getAdapter().notifyItemInserted(index + 1);
    }

    /**
     * Notifies the adapter there are removed videos.
     */
    public void notifyVideoRemoved(int index) {
        getAdapter().notifyItemRemoved(index + 1);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Replaces the playlist and rebinds every row, including the header count.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        getAdapter().notifyDataSetChanged();
    }

    private static class RowHolder extends ViewHolder {
        public RowHolder(View itemView) {
            super(itemView);
        }
    }

    private class PlaylistAdapter extends Adapter<RowHolder> {
        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Header rows show the pluralised count; a video row at position 3 binds the video at
            // index 2.
            if (getItemViewType(position) == 0) {
                ((TextView) holder.itemView).setText(getContext().getResources().getQuantityString(R.plurals.PlaylistsView_Videos_Title, playlist.getVideos().size(), playlist.getVideos().size()));
            } else {
                ((VideoItemView) holder.itemView).setVideo(playlist.getVideos().get(position - 1));
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new RowHolder(inflate(parent.getContext(), R.layout.view_favorites_title, null));
            }

            // Listeners are attached once per created row, not on each bind. Both read the video
            // from the row view when clicked, so a recycled row reports whatever video it
            // currently holds.
            VideoItemView video = new VideoItemView(parent.getContext());
            video.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            video.findViewById(R.id.ButtonOptions).setOnClickListener(new OptionsClickListener(video));
            video.setOnClickListener(new VideoClickListener());

            return new RowHolder(video);
        }

        @Override
        public int getItemCount() {
            // A null video list still yields the header row alone.
            return 1 + (playlist.getVideos() == null ? 0 : playlist.getVideos().size());
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    }

    private static class SpacingDecoration extends ItemDecoration {
        private int spacing;

        public SpacingDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelSize(R.dimen.PlaylistItemSpacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // The header gets no offsets; video rows get spacing below and on both sides, none
            // above.
            if (parent.getChildAdapterPosition(view) == 0) return;

            outRect.bottom = spacing;
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }

    private class OptionsClickListener implements OnClickListener {
        private VideoItemView videoView;

        public OptionsClickListener(VideoItemView v) {
            videoView = v;
        }

        @Override
        public void onClick(View v) {
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.inflate(R.menu.playlist_item_options_menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_remove: {
                            // The index comes from indexOf on the playlist, not from the adapter
                            // position, so a video present twice reports its first occurrence.
                            if (listener != null) listener.onVideoRemove(playlist, videoView.getVideo(), playlist.getVideos().indexOf(videoView.getVideo()));
                            break;
                        }
                        case R.id.action_share: {
                            if (listener != null) listener.onVideoShare(videoView.getVideo());
                            break;
                        }
                    }
                    // Returns true for every item, marking the click handled even when no listener
                    // is set.
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    private class VideoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The clicked view is the VideoItemView itself, so its bound video is passed on.
            if (listener != null) listener.onVideoClick(((VideoItemView) v).getVideo());
        }
    }
}
