/*
 * Holds a queue of videos as an ArrayList, with a copy constructor, access to the last item, an
 * in-place shuffle and JSON export.
 */
package com.ralladex.handsfreeyoutube.playlists;

import com.ralladex.handsfreeyoutube.model.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements an ArrayList of videos.
 *
 * @see ArrayList
 */
public class SongQueue extends ArrayList<Video> {

    public SongQueue() {}

    public SongQueue(SongQueue list) {
        addAll(list);
    }

    private int randomIndex() {
        // Scales Math.random over 0 to size-1 and rounds the result, so for five songs it returns
        // 0 through 4.
        return (int) Math.round((Math.random() * (size() - 1)));
    }

    public Video peekLast() {
        if (this.size() > 0) {
            return this.get(this.size() - 1);
        }
        return null;
    }

    public void shuffle() {
        synchronized (this) {
            // Repeats size() times, each time removing a random element and putting it at the
            // front; the size is the same after each remove and add.
            for (int i = 0; i < size(); i++) {
                this.add(0, this.remove(randomIndex()));
            }
        }
    }

    public JSONArray toJson() throws JSONException{
        JSONArray jsonArray = new JSONArray();
        for(Video video: this){
            jsonArray.put(video.toJson());
        }
        return jsonArray;
    }
}
