/*
 * A horizontal strip of recently watched videos built on a RecyclerView, whose adapter reads the
 * list given to setRecentVideos. Each row is a RecentHistoryItemView: tapping the row reports
 * onVideoClick, and its options button opens a popup menu whose save, share and remove items
 * report to the one VideoActionListener. The list is held by reference and setting it does not
 * redraw anything, so callers change it and then call refresh or removeItem. An item decoration
 * pads the first item on both sides and each later item on the right.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;

import java.util.ArrayList;

public class RecentHistoryView extends FrameLayout {

    /**
     * Callbacks for the actions a row offers; each one is skipped while no listener is set.
     */
    public interface VideoActionListener {
        void onVideoClick(Video video);
        void onSaveVideo(Video video);
        void onRemoveVideo(Video video);
        void onShareVideo(Video video);
    }

    private static class VideoViewHolder extends
            RecyclerView.ViewHolder {

        public VideoViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * One instance serves each row, because the clicked view is the RecentHistoryItemView itself;
     * its video is read at click time, not captured.
     */
    private class ItemClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onVideoClick(((RecentHistoryItemView) v).getVideo());
            }
        }
    }

    /**
     * Holds the row rather than a video, so the menu uses whichever video the row is bound to when
     * the button is pressed, even after the row is reused.
     */
    private class OptionsClickListener implements OnClickListener {
        private RecentHistoryItemView itemView;

        public OptionsClickListener(RecentHistoryItemView itemView) {
            this.itemView = itemView;
        }

        @Override
        public void onClick(View v) {
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.inflate(R.menu.recent_history_item_options_menu);
            // The video is captured when the menu opens, so if the row is rebound later, the
            // chosen action still reports the video that was shown.
            menu.setOnMenuItemClickListener(new MenuItemClickListener(itemView.getVideo()));
            menu.show();
        }
    }

    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private Video video;

        public MenuItemClickListener(Video video) {
            this.video = video;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_save:
                    if (listener != null)
                        listener.onSaveVideo(video);
                    break;
                case R.id.action_share:
                    if (listener != null) {
                        listener.onShareVideo(video);
                    }
                    break;
                case R.id.action_remove:
                    if (listener != null)
                        listener.onRemoveVideo(video);
                    break;
            }
            // Returns true for every item, including ids not handled above, which marks the click
            // as consumed.
            return true;
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once, when the row is created; binding only swaps the video,
            // so the same listeners serve each position the row is reused for.
            RecentHistoryItemView itemView = new RecentHistoryItemView(parent.getContext());
            View button = itemView.findViewById(R.id.ButtonOptions);
            button.setOnClickListener(new OptionsClickListener(itemView));
            itemView.setOnClickListener(new ItemClickListener());
            return new VideoViewHolder(itemView);
        }

        /**
         * The cast holds because onCreateViewHolder only creates RecentHistoryItemView rows. The
         * list is non-null here, since getItemCount reports no items until it is set.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((RecentHistoryItemView) holder.itemView).setVideo(videos.get(position));
        }

        @Override
        public int getItemCount() {
            // A list that is not yet set counts as empty, so the adapter can be attached in the
            // constructor before setRecentVideos is called.
            return videos == null ? 0 : videos.size();
        }
    }

    private VideoAdapter adapter = new VideoAdapter();
    /**
     * The caller owns this list; the adapter reads it directly on every bind and count.
     */
    private ArrayList<Video> videos;

    /**
     * For example, with a spacing of 8 px the first item gets 8 px on the left and right, and
     * later items get 8 px on the right only, so every gap is 8 px.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelSize(R.dimen.RecentHistoryItemSpacing);
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect,
                @NonNull View view,
                @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state
        ) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildAdapterPosition(view);
            // A view with no adapter position, such as one being removed, gets no offsets.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (pos == 0) {
                outRect.left = spacing;
            }
            outRect.right = spacing;
        }
    }

    private VideoActionListener listener;

    public RecentHistoryView(@NonNull Context context) {
        this(context, null);
    }

    public RecentHistoryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentHistoryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_recent_history, this);
        RecyclerView recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        );
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SpacingDecoration(context));
    }

    /**
     * Call this after changing the list given to setRecentVideos; every row is rebound.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Only notifies the adapter. The caller must already have removed the entry at that position
     * from the shared list, or the adapter's count and the list will disagree.
     */
    public void removeItem(int position) {
        adapter.notifyItemRemoved(position);
    }

    public void setListener(VideoActionListener lis) {
        listener = lis;
    }

    /**
     * Stores the reference without notifying the adapter; call refresh afterwards to show it.
     */
    public void setRecentVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }
}
