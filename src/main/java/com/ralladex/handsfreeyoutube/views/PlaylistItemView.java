/*
 * A list row for one playlist that inflates its own layout into itself. setPlaylist then fills the
 * thumbnail from the playlist's last video, the title and the video count. The options button is
 * exposed so a caller can attach its own click handling, and getPlaylist returns the playlist last
 * set.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.model.Video;

public class PlaylistItemView extends ConstraintLayout {
    private TextView titleView;
    private TextView countView;
    private VideoItemThumb thumb;
    private View optionsButton;
    private Playlist playlist;

    public PlaylistItemView(Context context) {
        this(context, null);
    }

    public PlaylistItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaylistItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_playlist_item, this);
        thumb = findViewById(R.id.PlaylistThumb);
        titleView = findViewById(R.id.PlaylistTitle);
        countView = findViewById(R.id.VideosCounter);
        optionsButton = findViewById(R.id.ButtonOptions);
    }

    public View getButtonOptions() {
        return optionsButton;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Requires a non-null playlist with a non-null video list, because both are dereferenced
     * without checks.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        Video lastVideo = playlist.getLastVideo();
        // With no last video, null is passed for both thumbnail URLs; otherwise the second URL is
        // null only when the video has no medium thumbnail.
        if (lastVideo != null) {
            thumb.setThumbUrls(
                    lastVideo.getThumbUrl(),
                    lastVideo.getMediumThumbnail() != null ? lastVideo.getMediumThumbnail().getUrl() : null
            );
        } else {
            thumb.setThumbUrls(null, null);
        }
        titleView.setText(playlist.getTitle());
        // The counter shows the size of the video list as plain digits; for example, 12 videos
        // give "12".
        countView.setText(Integer.toString(playlist.getVideos().size()));
    }
}
