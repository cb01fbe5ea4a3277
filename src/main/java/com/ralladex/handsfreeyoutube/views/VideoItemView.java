/*
 * A full list row for one video that inflates its layout into itself. setVideo fills the
 * thumbnail, title, duration and channel, plus a meta line that joins the view count with how long
 * ago the video was published. The video is kept so getVideo can return it to a click handler.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.AppUtils;
import com.ralladex.handsfreeyoutube.network.RelativeTimeFormatter;

public class VideoItemView extends ConstraintLayout {
    private TextView titleView;
    private TextView durationView;
    private TextView channelView;
    private TextView metaView;
    private VideoItemThumb thumb;
    private Video video;

    public VideoItemView(Context context) {
        this(context, null);
    }

    public VideoItemView(Context context, @Nullable AttributeSet attr) {
        this(context, attr, 0);
    }

    public VideoItemView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        inflate(context, R.layout.view_video_item, this);

        thumb = findViewById(R.id.VideoThumbnail);
        titleView = findViewById(R.id.VideoTitle);
        durationView = findViewById(R.id.VideoDuration);
        channelView = findViewById(R.id.ChannelTitle);
        metaView = findViewById(R.id.VideoMeta);
    }

    public Video getVideo() {
        return video;
    }

    /**
     * Expects a non-null video; the medium thumbnail URL is passed as null when the video has no
     * medium thumbnail.
     */
    public void setVideo(Video video) {
        this.video = video;
        thumb.setThumbUrls(
                video.getThumbUrl(),
                video.getMediumThumbnail() != null ? video.getMediumThumbnail().getUrl() : null
        );
        titleView.setText(video.getTitle());
        // A video with no duration shows "0:00" instead of a formatted time.
        durationView.setText(video.getDuration() != null ? video.getDuration().format() : "0:00");
        channelView.setText(video.getChannelTitle());
        metaView.setText("");
        StringBuilder meta = new StringBuilder();
        // The raw view count selects the plural form, while the text shown is the count produced
        // by AppUtils.abbreviateNumber.
        meta.append(getContext().getResources().getQuantityString(
                R.plurals.VideoItemViewCount, video.getViews(), AppUtils.abbreviateNumber(video.getViews())
        ));
        // The relative publish time is added after a bullet separator only when a publish date
        // exists; otherwise the line holds only the view count.
        if (video.getPublishedAt() != null) {
            meta.append(" \u2022 ").append(RelativeTimeFormatter.formatTimeAgo(getContext(), video.getPublishedAt()));
        }
        metaView.setText(meta.toString());
    }
}
