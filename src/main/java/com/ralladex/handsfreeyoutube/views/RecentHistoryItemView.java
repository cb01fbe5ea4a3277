/*
 * A compact row for one recently watched video that inflates its layout into itself. setVideo
 * keeps the video for getVideo and fills the thumbnail, title and channel name. RecentHistoryView
 * creates these rows and reads the video back from them when a row or its menu is used.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Video;

public class RecentHistoryItemView extends ConstraintLayout {
    private TextView titleView;
    private TextView channelView;
    private VideoItemThumb thumb;
    private Video video;

    public RecentHistoryItemView(Context context) {
        this(context, null);
    }

    public RecentHistoryItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentHistoryItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_recent_history_item, this);
        thumb = findViewById(R.id.VideoThumbnail);
        titleView = findViewById(R.id.VideoTitle);
        channelView = findViewById(R.id.ChannelTitle);
    }

    public Video getVideo() {
        return video;
    }

    /**
     * Expects a non-null video. The main thumbnail URL is always passed, and the medium URL is
     * passed as null when the video has no medium thumbnail.
     */
    public void setVideo(Video video) {
        this.video = video;
        thumb.setThumbUrls(
                video.getThumbUrl(),
                video.getMediumThumbnail() != null ? video.getMediumThumbnail().getUrl() : null
        );
        titleView.setText(video.getTitle());
        channelView.setText(video.getChannelTitle());
    }
}
