/*
 * Shows one of three states inside a FrameLayout: a progress bar, a message text or a vertical
 * list of videos. showProgress, showMessage and showVideos each make exactly one of them visible.
 * The list holds an optional title row at position 0 and one row per video; when ads are enabled,
 * it also holds up to three banner ad rows at positions 3, 13 and 23, or 4, 14 and 24 with a
 * title. setVideos, setTitle and setAdsEnabled only store values, so refresh must follow them for
 * the list to change. Taps on video rows go to the VideoSelectedListener.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class VerticalVideosView extends FrameLayout {
    private VideosAdapter adapter = new VideosAdapter();
    private View progressBar;
    private RecyclerView recyclerView;
    private TextView messageView;

    private ArrayList<Video> videos;
    private VideoSelectedListener listener;
    private boolean adsEnabled = false;
    private String title;

    public VerticalVideosView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalVideosView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View.inflate(context, R.layout.videos_view, this);
        progressBar = findViewById(R.id.ProgressBar);
        recyclerView = findViewById(R.id.RecyclerView);
        messageView = findViewById(R.id.TextView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new VideoSpacingDecoration(context));
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void showMessage(String message) {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(GONE);
        messageView.setVisibility(VISIBLE);
        messageView.setText(message);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
        recyclerView.setVisibility(GONE);
        messageView.setVisibility(GONE);
    }

    public VideosAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void showVideos() {
        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        messageView.setVisibility(GONE);
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void setListener(VideoSelectedListener listener) {
        this.listener = listener;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    private static class VideoSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public VideoSpacingDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelSize(R.dimen.RecentHistoryItemSpacing);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Views that have no adapter position get no offsets.
            if (position == RecyclerView.NO_POSITION)
                return;
            // Only the first row gets top spacing; every other gap comes from the bottom spacing
            // of the row above it.
            if (position == 0)
                outRect.top = spacing;

            if (view instanceof AdView) {
                // Ad rows never get side spacing, and their bottom spacing depends on isLoading().
                if (!((AdView)view).isLoading())
                    outRect.bottom = spacing;
            } else {
                outRect.bottom = spacing;
                outRect.right = spacing;
                outRect.left = spacing;
            }
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        public VideoViewHolder(View v) {
            super(v);
        }
    }

    public class VideosAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        private Video getVideoAt(int position) {
            // Map the list position back to a video index, skipping the ad slots and the title row
            if (adsEnabled) {
                // Example with a title and ads: position 15 is above both 3 and 13, which gives
                // 13, and the title step then gives video index 12. The ad positions 4, 14 and 24
                // are never bound as videos.
                int adjusted = position;
                if (position > 3) adjusted--;
                if (position > 13) adjusted--;
                if (position > 23) adjusted--;
                position = adjusted;
            }
            int i = position;
            if (title != null)
                i--;

            return videos.get(i);
        }

        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            // Ad rows have nothing to bind.
            if (holder.itemView instanceof VideoItemView) {
                ((VideoItemView) holder.itemView).setVideo(getVideoAt(position));
                // Video rows in this list never show their options button.
                holder.itemView.findViewById(R.id.ButtonOptions).setVisibility(GONE);
            } else if (holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(title);
            }
        }

        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                // The title is set when the row is created and again when it is bound, so setTitle
                // followed by refresh updates it.
                TextView sectionTitle = (TextView) inflate(parent.getContext(), R.layout.section_title, null);
                sectionTitle.setText(title);
                return new VideoViewHolder(sectionTitle);
            }
            if (viewType == 2) {
                // Each new ad row creates its own AdView and starts loading a banner at once; a
                // reused ad row keeps its ad, because binding does nothing to it.
                AdView adView = new AdView(parent.getContext());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(getContext().getString(R.string.inline_banner_ad_unit_id));
                // The rebind after a load also starts a new layout pass, so VideoSpacingDecoration
                // recomputes the ad row's bottom spacing, which it withholds while isLoading() is
                // true.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Rebinds every row when an ad has loaded.
                        VideosAdapter.this.notifyDataSetChanged();
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                return new VideoViewHolder(adView);
            }

            VideoItemView vi = new VideoItemView(parent.getContext());
            vi.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The listener reads the video from the view at click time, so it stays right after
            // the row is rebound to another video.
            vi.setOnClickListener(new VideoClickListener());
            return new VideoViewHolder(vi);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty. Example with ads on, no title and 14 videos: 14 is
            // above 3, giving 15; 15 is above 13, giving 16; 16 is not above 23, so two ad rows
            // are added.
            int count = videos == null ? 0 : videos.size();
            // One extra row for each ad slot that is reached, plus the title row
            if (adsEnabled) {
                if (count > 3) count++;
                if (count > 13) count++;
                if (count > 23) count++;
            }
            if (title != null)
                count++;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && title != null)
                return 0;
            // A title row moves every ad position down by one, from 3, 13 and 23 to 4, 14 and 24,
            // matching the rows counted in getItemCount.
            if (adsEnabled && (title == null ? position == 3 || position == 13 || position == 23 : position == 4 || position == 14 || position == 24))
                return 2;
            return 1;
        }
    }

    private class VideoClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Only VideoItemView rows get this listener, so the cast holds.
            if (listener != null)
                listener.onVideoSelected(((VideoItemView)view).getVideo());
        }
    }

    public interface VideoSelectedListener {
        void onVideoSelected(Video video);
    }
}
