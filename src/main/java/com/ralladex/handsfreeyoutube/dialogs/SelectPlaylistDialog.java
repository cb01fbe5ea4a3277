/*
 * Lists playlists with check boxes so the user can pick several, then gives the picked playlist
 * ids to a listener, or tells it that a new playlist was requested. The playlists and the
 * initially checked positions come from fragment arguments read in onCreateDialog. The adapter
 * reads the shared playlists list and selectedPositions set, and its check-box listeners write
 * changes back into that set. The positive-button handler then turns the set into ids. Without a
 * listener set through setListener, both buttons do nothing visible.
 */
package com.ralladex.handsfreeyoutube.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Playlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectPlaylistDialog extends DialogFragment implements View.OnClickListener {

    private SelectionListener listener;
    private ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * Holds adapter positions, not playlist ids, so it stays meaningful only while the playlists
     * list keeps its order.
     */
    private Set<Integer> selectedPositions = new HashSet<>();

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonCreatePlaylist:
                if (listener != null) {
                    listener.onCreatePlaylistClicked();
                }
                break;
            case R.id.ButtonPositive:
                // Walking the list in order gives ids in list order, not click order; with
                // positions {2, 0} checked, the result is the id at 0, then the id at 2.
                ArrayList<String> selectedPlaylists = new ArrayList<>();
                for (int i = 0; i < playlists.size(); i++) {
                    if (selectedPositions.contains(i)) {
                        selectedPlaylists.add(playlists.get(i).getId());
                    }
                }
                if (listener != null) {
                    listener.onPlaylistsSelected(selectedPlaylists);
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_playlist, null);
        dialogView.findViewById(R.id.ButtonCreatePlaylist).setOnClickListener(this);
        dialogView.findViewById(R.id.ButtonPositive).setOnClickListener(this);
        RecyclerView recyclerView = dialogView.findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The adapter is set before the arguments fill playlists. This works because the list is
        // filled before the view is first laid out, which is when the adapter is first asked for
        // items.
        recyclerView.setAdapter(new PlaylistAdapter());
        // read the arguments for the playlists and selected positions
        if (getArguments() != null) {
            // Expected to be a JSON array string with one object per playlist, each object parsed
            // by the Playlist constructor.
            String jsonPlaylist = getArguments().getString("playlists");
            try {
                // A malformed string throws here, so nothing is added and the empty initial
                // selection is kept.
                JSONArray jsonPlaylists = new JSONArray(jsonPlaylist);
                for (int i = 0; i < jsonPlaylists.length(); i++) {
                    playlists.add(new Playlist(jsonPlaylists.optJSONObject(i)));
                }
                // Replaces the set created with the field, so the "selected_positions" argument
                // must hold a HashSet of Integer positions.
                selectedPositions = (HashSet)getArguments().getSerializable("selected_positions");
            } catch (JSONException e) {
                //ignored.
            }

        }
        return new AlertDialog.Builder(getContext()).setView(dialogView).create();
    }

    /**
     * Tapping the title toggles the check box, which fires the same checked-change listener as
     * tapping the box itself.
     */
    private static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public CheckBox checkBox;

        public PlaylistViewHolder(View view) {
            super(view);
            this.checkBox = view.findViewById(R.id.CheckBox);
            this.textView = view.findViewById(R.id.TextView);
            this.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
        }
    }

    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(parent.getContext(), R.layout.dialog_select_playlist_item, null);
            // Inflating with no parent drops the row root's own layout parameters, so explicit
            // MATCH_PARENT width is set to make rows span the list.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PlaylistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, final int position) {
            holder.textView.setText(playlists.get(position).getTitle());
            // A recycled holder still carries the listener for its previous position. Clearing it
            // first stops setChecked from adding or removing that old position in
            // selectedPositions.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        selectedPositions.add(position);
                    } else {
                        selectedPositions.remove(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }
    }

    public interface SelectionListener {

        void onPlaylistsSelected(ArrayList<String> selectedPlaylists);

        void onCreatePlaylistClicked();
    }
}
