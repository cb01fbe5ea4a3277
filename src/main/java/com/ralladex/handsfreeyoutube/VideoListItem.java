/*
 * Carries one Video as a ListItem, for lists typed on ListItem.
 */
package com.ralladex.handsfreeyoutube;

import com.ralladex.handsfreeyoutube.model.Video;

public class VideoListItem extends ListItem {
    public Video video;

    public VideoListItem(Video video){
        this.video = video;
    }
}
