/*
 * Shows a horizontally scrolling list of videos with a progress bar in its place until the caller
 * reveals it. The caller hands over the list with setVideos and then calls refresh; showContent
 * hides the bar and shows the list. Each row is a RecentHistoryItemView whose tap goes to the
 * VideoItemListener. Its options button opens a popup menu built from optionsMenuResId, and the
 * chosen item id and video are passed back through the same listener.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;

import java.util.ArrayList;

public class HorizontalVideosView extends FrameLayout {
    /**
     * Callbacks for a row tap and for a choice in a row's options menu; itemId is the id of the
     * menu item picked from the optionsMenuResId menu.
     */
    public interface VideoItemListener {
        void onVideoClick(Video v);
        void onVideoOptionsClick(Video v, int itemId);
    }

    private RecyclerView recyclerView;
    private View progressBar;
    /**
     * Held by reference exactly as given to setVideos; while null the adapter reports zero rows.
     */
    private ArrayList<Video> videos;
    private VideoAdapter adapter;
    /**
     * Left at its default zero, the options button opens no menu.
     */
    private int optionsMenuResId;

    private VideoItemListener listener;

    public HorizontalVideosView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalVideosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        adapter = new VideoAdapter();

        // Inflating with this as the root attaches the layout's children here, so the findViewById
        // calls below can find them.
        inflate(context, R.layout.videos_view, this);

        progressBar = findViewById(R.id.ProgressBar);
        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        // Add spacing to the right of each item, and to the left of the first one,
        // so that there is some padding between them.
        recyclerView.addItemDecoration(new SpacingDecoration(context));
    }

    /**
     * Needed after setVideos or after the list changes, because neither notifies the adapter on
     * its own.
     */
    public void refresh() { 
        adapter.notifyDataSetChanged(); 
    }

    public void showContent() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public View getProgressBar() { return progressBar; }
    public RecyclerView getRecyclerView() { return recyclerView; }

    public void setListener(VideoItemListener listener) { this.listener = listener; }
    public void setOptionsMenuResId(int resId) { this.optionsMenuResId = resId; }
    /**
     * Only stores the reference; the rows do not change until refresh is called.
     */
    public void setVideos(ArrayList<Video> videos) { this.videos = videos; }

    private class ItemClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The cast holds because the adapter attaches this listener only to
            // RecentHistoryItemView rows. The video is read at click time because a row view is
            // reused for other positions.
            if (listener != null) { listener.onVideoClick(((RecentHistoryItemView) v).getVideo()); }
        }
    }

    private class OptionsClickListener implements OnClickListener {
        /**
         * Keeps the row view, not a video, because the view is rebound to other videos as the list
         * scrolls.
         */
        private RecentHistoryItemView videoView;

        public OptionsClickListener(RecentHistoryItemView vv) {
            this.videoView = vv;
        }

        @Override
        public void onClick(View v) {
            if (optionsMenuResId != 0) {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.inflate(optionsMenuResId);
                // The video is fixed when the menu opens, so a choice still reports that video
                // even if the row is rebound while the menu is showing.
                menu.setOnMenuItemClickListener(new MenuClickListener(videoView.getVideo()));
                menu.show();
            }
        }
    }

    private class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
        private Video video;

        public MenuClickListener(Video video) {
            this.video = video;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (listener != null) { listener.onVideoOptionsClick(video, item.getItemId()); }
            // Returning true marks the menu click as handled.
            return true;
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once per created view rather than on every bind, because they
            // look up the current video from the view itself.
            RecentHistoryItemView recentHistoryItemView = new RecentHistoryItemView(parent.getContext());
            View optionsButton = recentHistoryItemView.findViewById(R.id.ButtonOptions);
            optionsButton.setOnClickListener(new OptionsClickListener(recentHistoryItemView));

            recentHistoryItemView.setOnClickListener(new ItemClickListener());

            return new VideoViewHolder(recentHistoryItemView);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            RecentHistoryItemView recentHistoryItemView = (RecentHistoryItemView) holder.itemView;
            recentHistoryItemView.setVideo(videos.get(position));
        }

        @Override
        public int getItemCount() {
            return videos == null ? 0: videos.size();
        }
    }

    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(Context context) {
            spacing   = context.getResources().getDimensionPixelSize(R.dimen.RecentHistoryItemSpacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // A view that is being removed has no adapter position; its offsets are then left as
            // the base class set them.
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;

            // With a spacing of 8 px, the first item gets 8 px on the left and every item gets 8
            // px on the right, so neighbouring items end up 8 px apart.
            if (position == 0) { outRect.left = spacing; }

            outRect.right = spacing;
        }
    }
}
