/*
 * Shows a start screen as a three-column vertical grid. Position 0 is a header inflated once in
 * the constructor, positions 1 to n are one tile per entry of videoCategories, and n + 1 is a
 * footer; the header and footer each span all three columns. The adapter is wrapped by a
 * RecyclerViewDragDropManager, so a long press on a tile starts a drag and each move is written
 * straight into videoCategories. Clicks on the header's two buttons and on tiles are forwarded to
 * the StartScreenListener when one is set. Every position is derived from videoCategories.size(),
 * so the list should not change without the adapter being notified.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.data.VideoSummary;

import java.util.ArrayList;

public class StartScreenView extends RecyclerView implements View.OnClickListener {
    private StartScreenListener listener;
    /**
     * Read by the adapter, the span lookup and the spacing decoration, which each place the footer
     * at size() + 1.
     */
    public ArrayList<VideoSummary> videoCategories = new ArrayList<>();
    private HorizontalVideosView trendingVideosView;
    /**
     * The raw adapter; the RecyclerView itself is given wrappedAdapter, the drag manager's wrapper
     * around it.
     */
    public StartScreenAdapter adapter = new StartScreenAdapter();
    private HorizontalVideosView topVideosView;

    private RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
    public RecyclerView.Adapter wrappedAdapter;
    private View headerView;
    private GridLayoutManager gridLayoutManager;

    public StartScreenView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflated without a parent, so its layout params are set by hand; onCreateViewHolder
        // hands this same instance to the header holder.
        headerView = View.inflate(context, R.layout.start_screen_header, null);
        headerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        trendingVideosView = headerView.findViewById(R.id.TrendingNowView);
        topVideosView = headerView.findViewById(R.id.TopChartsView);

        // Drags start only after a 500 ms long press, not from touch-and-move; while dragged, a
        // tile is drawn at 80% opacity, 1.2 times its size and slightly rotated.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(500);
        dragDropManager.setDragStartItemAnimationDuration(250);
        dragDropManager.setDraggingItemAlpha(0.8f);
        dragDropManager.setDraggingItemScale(1.2f);
        dragDropManager.setDraggingItemRotation(1.0f);
        // Turns on the onCheckCanDrop calls, which keep tiles from being dropped onto the header
        // or footer.
        dragDropManager.setCheckCanDropEnabled(true);
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);

        DraggableItemAnimator animator = new DraggableItemAnimator();

        // With 3 spans, span size 1 gives a tile one column and span size 3 gives the header or
        // footer a full row.
        gridLayoutManager = new GridLayoutManager(context, 3, RecyclerView.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup());
        this.setLayoutManager(gridLayoutManager);

        this.setAdapter(wrappedAdapter);
        this.setItemAnimator(animator);
        this.addItemDecoration(new StartScreenSpacingDecoration());

        dragDropManager.attachRecyclerView(this);

        headerView.findViewById(R.id.ButtonTrendingVideosMore).setOnClickListener(this);
        headerView.findViewById(R.id.ButtonTopVideosPlayAll).setOnClickListener(this);
    }

    public HorizontalVideosView getHorizontalVideosViewTopVideos() {
        return topVideosView;
    }

    public HorizontalVideosView getHorizontalVideosViewTrendingVideos() {
        return trendingVideosView;
    }

    @Override
    public void onClick(View view) {
        if (listener == null)
            return;

        switch (view.getId())
        {
            case R.id.ButtonTrendingVideosMore:
                listener.onTrendingMoreClicked();
                break;
            case R.id.ButtonTopVideosPlayAll:
                listener.onPlayAllClicked();
                break;
        }
    }

    public void setListener(StartScreenListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the given list itself, so moves made by dragging also change the caller's list. The
     * adapter is not notified here.
     */
    public void setVideoCategories(ArrayList<VideoSummary> videoCategories) {
        this.videoCategories = videoCategories;
    }

    private class StartScreenSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Header and footer span the full width and get no side spacing
            if (position == 0 || position == videoCategories.size() + 1)
                return;

            // Outer spacing on the first and the last of the three grid columns
            if ((position - 1) % 3 == 0) {
                outRect.left = 24;
            }
            if ((position - 3) % 3 == 0) {
                outRect.right = 24;
            }
        }
    }

    private class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int i) {
            // Example with 5 categories: positions 0 and 6 take all 3 spans and 1 to 5 take one
            // each, giving rows of header, tiles 1 to 3, tiles 4 and 5, then footer.
            return i == 0 || i == videoCategories.size() + 1 ? 3 : 1;
        }
    }

    private static class StartScreenViewHolder extends AbstractDraggableItemViewHolder {
        public StartScreenViewHolder(View v) {
            super(v);
        }
    }

    private class StartScreenAdapter extends RecyclerView.Adapter<StartScreenViewHolder>
            implements DraggableItemAdapter<StartScreenViewHolder> {
        public StartScreenAdapter() {
            // getItemId supplies the IDs, so a tile keeps its ID as it moves between positions.
            this.setHasStableIds(true);
        }

        @Override
        public void onBindViewHolder(@NonNull StartScreenViewHolder holder, int position) {
            // Header (type 0) and footer (type 2) have fixed content, so only tiles are bound; the
            // tile at position p shows videoCategories entry p - 1.
            if (getItemViewType(position) == 0 || getItemViewType(position) == 2)
                return;

            final VideoSummary video = videoCategories.get(position - 1);
            ((VideoCategoryView)holder.itemView).setTitle(
                    video.getAltTitle() != null ? video.getAltTitle() : video.getTitle());
            ((VideoCategoryView)holder.itemView).setThumb(video.getThumbnailUrl());

            // A new listener is set on each bind and captures this bind's video, so a recycled
            // tile reports the category it currently shows.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onVideoClicked(video);
                }
            });
        }

        @Override
        public boolean onCheckCanStartDrag(@NonNull StartScreenViewHolder holder, int fromPosition, int toPosition, int result) {
            // Only tiles can be dragged; position 0 and position size() + 1 are refused.
            return fromPosition > 0 && fromPosition < videoCategories.size() + 1;
        }

        @NonNull
        @Override
        public StartScreenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType)
            {
                case 0:
                    return new StartScreenViewHolder(headerView);
                case 1:
                    VideoCategoryView categoryView = new VideoCategoryView(parent.getContext());
                    categoryView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new StartScreenViewHolder(categoryView);
                default:
                    View footer = View.inflate(parent.getContext(), R.layout.start_screen_footer, null);
                    return new StartScreenViewHolder(footer);
            }
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(@NonNull StartScreenViewHolder holder, int position) {
            // No range is given here; onCheckCanStartDrag and onCheckCanDrop keep the header and
            // footer in place.
            return null;
        }

        @Override
        public void onItemDragFinished(int positionStart, int itemCount, boolean onDestroy) {
            // Like onItemDragStarted, this rebinds every row rather than only the moved range.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Adapter positions are one higher than list indexes because of the header. Moving
            // from 1 to 3 removes index 0 and reinserts it at index 2, so old entries 1 and 2
            // shift down to 0 and 1.
            videoCategories.add(toPosition - 1, videoCategories.remove(fromPosition - 1));
        }

        @Override
        public boolean onCheckCanDrop(int fromPosition, int toPosition) {
            return toPosition > 0 && toPosition < videoCategories.size() + 1;
        }

        @Override
        public int getItemCount() {
            // One row per category plus the header and footer, so an empty list still shows 2
            // rows.
            return videoCategories.size() + 2;
        }

        @Override
        public long getItemId(int position) {
            // The header has ID 0 and the footer ID 1.
            if (position == 0)
                return 0;
            if (position == videoCategories.size() + 1)
                return 1;
            // A tile's ID is the hash code of its category's ID, so it follows the entry when
            // onMoveItem moves it.
            return videoCategories.get(position - 1).getId().hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header, 1 a tile and 2 the footer; onCreateViewHolder and
            // onBindViewHolder switch on these values.
            if (position == 0)
                return 0;
            if (position == videoCategories.size() + 1)
                return 2;
            return 1;
        }
    }

    public interface StartScreenListener {
        void onTrendingMoreClicked();
        void onPlayAllClicked();
        void onVideoClicked(VideoSummary video);
    }
}
