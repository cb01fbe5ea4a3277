/*
 * Holds a list of playlists as an ArrayList, with lookup, counting, sorting and JSON conversion.
 * loadFromJson replaces the contents from a JSON array string, and toJson writes them back out,
 * building each entry through Playlist's own JSON methods.
 */
package com.ralladex.handsfreeyoutube.playlists;

import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistList extends ArrayList<Playlist> {

    /**
     * Relies on Video equality through List.contains in each playlist.
     */
    public boolean containsSong(Video song){
        for(Playlist playlist: this){
            if(playlist.getVideos().contains(song)){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by id rather than by object, so a separate Playlist instance with the same id counts
     * as present.
     */
    public boolean containsPlaylist(Playlist playlist) {
        for(Playlist iPlay: this){
            if(iPlay.getId().equals(playlist.getId())){
                return true;
            }
        }
        return false;
    }

    /**
     * A video that appears in two playlists is counted twice.
     */
    public int countSongs() {
        int numSongs = 0;
        for(Playlist playlist: this){
            numSongs += playlist.getVideos().size();
        }
        return numSongs;
    }

    public void loadFromJson(String response) throws JSONException {
        // The list is cleared before parsing, so input that is not a JSON array throws and leaves
        // the list empty.
        clear();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject playlistJson = jsonArray.optJSONObject(i);
            Playlist playlist = new Playlist(playlistJson);
            add(playlist);
        }

    }

    public void sortByName(){
        Collections.sort(this, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist p1, Playlist p2) {
                return p1.getTitle().compareTo(p2.getTitle());
            }
        });
    }

    public void sortByRecent(){
        Collections.sort(this, new Comparator<Playlist>() {
            @Override
            public int compare(Playlist p1, Playlist p2) {
                // Subtracting p1 from p2 puts larger createdAt values first; for example, 300
                // sorts before 100.
                return p2.getCreatedAt() - p1.getCreatedAt();
            }
        });
    }

    public JSONArray toJson(){
        JSONArray array = new JSONArray();
        for(Playlist playlist: this){
            // A playlist whose conversion throws is left out, so the array can be shorter than the
            // list.
            try {
                array.put(playlist.toJson());
            } catch (JSONException e) {
                // Ignore
            }
        }
        return array;
    }

}
