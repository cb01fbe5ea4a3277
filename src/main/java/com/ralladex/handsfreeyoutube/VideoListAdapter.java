/*
 * Feeds a RecyclerView from a list of items, with an optional header view at position 0 and, when
 * ads are enabled, up to three ad rows between videos. Adapter positions and list indices differ:
 * getItemCount adds the header and ad rows, getItemViewType marks which positions are header or
 * ads, and getVideoAt maps a video position back to a list index, so all three must agree on where
 * the slots fall. Each video row shows the title, channel, an optional duration, the view count
 * with relative publish time, and thumbnails, and a click hands the row's bound Video to the
 * listener. Ad rows request a banner when created and show it once it loads.
 */
package com.ralladex.handsfreeyoutube;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Thumbnail;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.ralladex.handsfreeyoutube.network.RelativeTimeFormatter;
import com.ralladex.handsfreeyoutube.views.VideoItemThumb;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied; every entry reached at a video position must be a
     * VideoListItem, because getVideoAt casts to it.
     */
    private ArrayList<ListItem> videos;
    private OnVideoClickListener clickListener;
    /**
     * When non-null it takes position 0 and shifts every other position by one.
     */
    private View headerView;
    public Bundle extras = new Bundle();
    /**
     * All position math reads this flag, so the RecyclerView must be told of a change before it
     * asks for counts or binds again.
     */
    private boolean adsEnabled = false;

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind because holders are recycled; the click listener reads it at click
         * time.
         */
        public Video video;
        public VideoItemThumb thumb;
        public TextView titleView;
        public TextView channelTitleView;
        public TextView durationView;
        public TextView viewsCountView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.video_item_thumb);
            titleView = itemView.findViewById(R.id.title);
            channelTitleView = itemView.findViewById(R.id.channel_title);
            durationView = itemView.findViewById(R.id.duration);
            viewsCountView = itemView.findViewById(R.id.views_count);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public int originalBottomMargin;
        public FrameLayout.LayoutParams adLayoutParams;

        public AdViewHolder(
                final View itemView) {

            super(itemView);
            final AdView adView = itemView.findViewById(R.id.ad);
            adLayoutParams = (FrameLayout.LayoutParams) adView.getLayoutParams(); // bottom margin is restored by the ad listener
            // Kept so that an ad which never loads takes no bottom space; onAdLoaded puts the
            // margin back.
            originalBottomMargin = adLayoutParams.bottomMargin;
            adLayoutParams.bottomMargin = 0;
            adView.setLayoutParams(adLayoutParams);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    adLayoutParams.bottomMargin = originalBottomMargin;
                    adView.setLayoutParams(adLayoutParams);
                    itemView.setVisibility(View.VISIBLE);
                }

            });
            // Each ad holder requests one ad when it is created; binding returns early for ads, so
            // a recycled ad row is not reloaded.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public VideoListAdapter(ArrayList<ListItem> videos) {
        this.videos = videos;
    }

    // Maps an adapter position to a list index, skipping ad slots and the header.
    private VideoListItem getVideoAt(int position) {
        if(adsEnabled) {
            int index = position;
            // Without a header, position 14 passes two thresholds and maps to index 12; with a
            // header, position 15 passes the same two to reach 13, then loses one more for the
            // header, also giving 12.
            if(position > 3)
                index--;
            if(position > 13)
                index--;
            if(position > 23)
                index--;
            position = index;
        }
        if(headerView != null) {
            position--;
        }
        return (VideoListItem)videos.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder)
            return;
        if(holder instanceof AdViewHolder)
            return;
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        Video video = getVideoAt(position).video;
        videoViewHolder.video = video;
        videoViewHolder.titleView.setText(AppUtils.htmlToText(video.getTitle()));
        videoViewHolder.channelTitleView.setText(video.getChannelTitle());

        // Both branches set visibility because a recycled holder may still carry the previous
        // video's state.
        if(video.getDuration() != null) {
            videoViewHolder.durationView.setVisibility(View.VISIBLE);
            videoViewHolder.durationView.setText(video.getDuration().format());
        } else {
            videoViewHolder.durationView.setVisibility(View.GONE);
        }

        StringBuilder s = new StringBuilder();
        // The plural form follows the raw count, while the number shown is abbreviated by
        // AppUtils.
        s.append(videoViewHolder.viewsCountView.getResources().getQuantityString(R.plurals.VideoItemViewCount, video.getViews(), AppUtils.abbreviateNumber(video.getViews())));
        if(video.getPublishedAt() != null) {
            s.append(" \u2022 ");
            s.append(RelativeTimeFormatter.formatTimeAgo(videoViewHolder.viewsCountView.getContext(), video.getPublishedAt()));
        }
        videoViewHolder.viewsCountView.setText(s.toString());

        Thumbnail thumb = video.getMediumThumbnail();
        // The medium URL may be null when the video has no medium thumbnail.
        String urlMedium = thumb != null ? thumb.getUrl() : null;
        videoViewHolder.thumb.setThumbUrls(video.getThumbUrl(), urlMedium);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The codes match getItemViewType: 1 is the header, 2 an ad, and anything else a video
        // row.
        if (viewType == 1) {
            return new HeaderViewHolder(headerView);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if(viewType == 2) {
            View view = inflater.inflate(R.layout.recycler_view_ad, parent, false);
            return new AdViewHolder(view);
        } else {
            final View view = inflater.inflate(R.layout.recycler_view_item, parent, false);
            final VideoViewHolder holder = new VideoViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the row was created
                    // still applies.
                    if(clickListener != null) {
                        clickListener.onVideoClick(VideoListAdapter.this, holder.video);
                    }
                }
            });
            return holder;
        }
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void onItemIndexChanged(int itemIndex) {

    }

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        this.clickListener = listener;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    @Override
    public int getItemCount() {
        // For 14 videos with ads, 14>3 gives 15, 15>13 gives 16, and 16 is not over 23, so there
        // are 16 rows, or 17 with a header.
        int count = videos.size();
        if(adsEnabled) {
            if(count > 3)
                count++;
            if(count > 13)
                count++;
            if(count > 23)
                count++;
        }
        return headerView != null ? count + 1 : count;
    }

    // 1: header, 2: ad slot, 0: video item
    @Override
    public int getItemViewType(int position) {
        if(position == 0 && headerView != null) {
            return 1;
        }
        if(adsEnabled) {
            // With a header at 0, every ad slot moves down one position.
            if(headerView == null) {
                if (position == 3 || position == 13 || position == 23)
                    return 2;
            } else {
                if(position == 4 || position == 14 || position == 24)
                    return 2;
            }
        }
        return 0;
    }

    public interface OnVideoClickListener {
        void onVideoClick(VideoListAdapter adapter, Video video);
    }
}
