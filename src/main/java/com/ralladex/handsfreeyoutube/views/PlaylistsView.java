/*
 * Shows a vertical list inside one RecyclerView: a recent-history view, a header row of action
 * buttons, one row per playlist, and a load-more footer. The adapter maps adapter positions to
 * these parts, so the playlist at index i sits at position i + 2, and the notify methods apply the
 * same offset. Taps on the header, the rows, the per-row menus and the footer are forwarded to a
 * single PlaylistListener, and each one is skipped when no listener is set. Sorting is handled
 * here: it reorders playlists in place and then rebinds every row.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.model.Playlist;
import com.ralladex.handsfreeyoutube.playlists.PlaylistList;

public class PlaylistsView extends RecyclerView {

    /**
     * Backing list read directly by the adapter. It must be assigned before the view is laid out,
     * because getItemCount calls playlists.size(). The header's sort menu also sorts this list in
     * place.
     */
    public PlaylistList playlists;
    /**
     * Sort choice: 1 means alphabetical and 0 means recent. It starts at 0, so a fresh header
     * shows the Recent label.
     */
    private int sortMode;
    /**
     * Created once and returned as the item view whenever the adapter creates a holder for
     * position 0.
     */
    private RecentHistoryView recentHistoryView;
    private PlaylistListener listener;
    /**
     * Created once and returned as the item view whenever the adapter creates a holder for the
     * last position.
     */
    private View footerView;

    public PlaylistsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaylistsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        recentHistoryView = new RecentHistoryView(context);

        // Inflated without a parent, so its RecyclerView layout params are set by hand; the bottom
        // margin leaves extra space below the end of the list.
        footerView = inflate(getContext(), R.layout.playlists_view_footer, null);
        RecyclerView.LayoutParams footerParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        footerParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.PlaylistsViewBottomSpace);
        footerView.setLayoutParams(footerParams);
        // A tap on the footer asks the listener to load more playlists; nothing happens when no
        // listener is set.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onLoadMore();
                }
            }
        });

        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new PlaylistsAdapter());
        addItemDecoration(new PlaylistSpacingDecoration(context));
    }

    /**
     * Builds a new header each time the adapter creates a holder for position 1. The sort button
     * label is read from sortMode at that moment, so it matches the current order. Each of the
     * four buttons gets its own HeaderClickListener, which tells them apart by view id.
     */
    private View createHeaderView(Context context) {
        LinearLayout headerLayout = (LinearLayout)View.inflate(context, R.layout.playlists_header, null);
        headerLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        headerLayout.findViewById(R.id.ButtonNewPlaylist).setOnClickListener(new HeaderClickListener());
        headerLayout.findViewById(R.id.ButtonSyncPlaylist).setOnClickListener(new HeaderClickListener());
        headerLayout.findViewById(R.id.ButtonBackupRestorePlaylist).setOnClickListener(new HeaderClickListener());
        TextView sortingButton = headerLayout.findViewById(R.id.ButtonSortOptions);
        sortingButton.setText(sortMode == 1 ? R.string.PlaylistsView_SortingOptions_Alphabetical : R.string.PlaylistsView_SortingOptions_Recent);
        sortingButton.setOnClickListener(new HeaderClickListener());
        return headerLayout;
    }

    public void notifyPlaylistInserted(int playlistIndex) {
        // + 2 for recent history and header
        getAdapter().notifyItemInserted(playlistIndex + 2);
    }

    /**
     * Uses the same +2 offset. As with any RecyclerView removal notice, call it after the playlist
     * has been taken out of playlists so that the item count already matches.
     */
    public void notifyPlaylistRemoved(int playlistIndex) {
        getAdapter().notifyItemRemoved(playlistIndex + 2);
    }

    /**
     * Same +2 offset; the row is rebound, so setPlaylist runs again with the entry now at that
     * index.
     */
    public void notifyPlaylistChanged(int playlistIndex) {
        getAdapter().notifyItemChanged(playlistIndex + 2);
    }

    public RecentHistoryView getRecentHistoryView() {
        return recentHistoryView;
    }

    public void setListener(PlaylistListener listener) {
        this.listener = listener;
    }

    public interface PlaylistListener {

        void onPlaylistClick(Playlist playlist);

        void onDelete(Playlist playlist, int position);

        void onRename(Playlist playlist);

        void onNewPlaylist();

        void onBackup();

        void onRestore();

        void onLoadMore();

        void onSync();

        void onShufflePlay(Playlist playlist);

    }

    /**
     * Plain holder; the playlist is kept by the PlaylistItemView itself.
     */
    private static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public PlaylistViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Maps positions to four view types: 0 for recent history, 1 for the header, 3 for the footer
     * at the last position, and 2 for every playlist row in between.
     */
    private class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {

        @Override
        public int getItemCount() {
            // + 1 for recent history, + 1 for header, + 1 for footer
            return playlists.size() + 1 + 1 + 1;
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, int position) {
            // Only playlist rows are PlaylistItemView, so nothing is bound at the history, header
            // and footer positions.
            if (holder.itemView instanceof PlaylistItemView) {
                // -2 for recent history and header
                ((PlaylistItemView)holder.itemView).setPlaylist(playlists.get(position - 2));
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            if (position == 1) {
                return 1;
            }
            // With 3 playlists getItemCount is 6, so position 5 is the footer and positions 2 to 4
            // hold playlists 0 to 2.
            if (position == getItemCount() - 1) {
                return 3;
            }
            return 2;
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;

            switch (viewType) {
                case 0: {
                    view = recentHistoryView;
                    break;
                }
                case 1: {
                    view = createHeaderView(viewGroup.getContext());
                    break;
                }
                case 3: {
                    view = footerView;
                    break;
                }
                default: {
                    // Each playlist row gets side padding equal to the item spacing, a click
                    // listener that opens the playlist, and an options listener that keeps this
                    // row view rather than a fixed playlist.
                    PlaylistItemView itemView = new PlaylistItemView(viewGroup.getContext());
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
                    int padding = getContext().getResources().getDimensionPixelSize(R.dimen.PlaylistItemSpacing);
                    itemView.setPadding(padding, 0, padding, 0);
                    itemView.setLayoutParams(params);
                    itemView.setOnClickListener(new PlaylistItemClickListener());
                    itemView.getButtonOptions().setOnClickListener(new PlaylistOptionsClickListener(itemView));
                    view = itemView;
                    break;
                }
            }

            return new PlaylistViewHolder(view);
        }
    }

    /**
     * Adds bottom spacing below every item from position 2 onward, which covers each playlist row
     * and also the footer. The history view and header get none, and so does a view with no
     * adapter position (-1).
     */
    private static class PlaylistSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public PlaylistSpacingDecoration(Context context) {
            spacing = context.getResources().getDimensionPixelSize(R.dimen.PlaylistItemSpacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) >= 2) {
                outRect.bottom = spacing;
            }
        }
    }

    /**
     * Reads the playlist from the tapped row at click time, so a recycled row reports the playlist
     * that is bound to it now.
     */
    private class PlaylistItemClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onPlaylistClick(((PlaylistItemView)view).getPlaylist());
            }
        }

    }

    private class HeaderClickListener implements OnClickListener {

        @Override
        public void onClick(final View view) {
            // The same listener class is attached to all four header buttons, and the view id
            // picks the action.
            switch (view.getId()) {
                case R.id.ButtonSortOptions: {
                    PopupMenu menu = new PopupMenu(view.getContext(), view);
                    menu.inflate(R.menu.playlists_sorting_options);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Each choice stores the mode, relabels the tapped button and
                                // sorts the backing list in place. It then leaves the switch and
                                // calls notifyDataSetChanged, which redraws every row in the new
                                // order.
                                case R.id.action_recent: {
                                    sortMode = 0;
                                    ((TextView)view).setText(R.string.PlaylistsView_SortingOptions_Recent);
                                    playlists.sortByRecent();
                                    break;
                                }
                                case R.id.action_alphabetical: {
                                    sortMode = 1;
                                    ((TextView)view).setText(R.string.PlaylistsView_SortingOptions_Alphabetical);
                                    playlists.sortByName();
                                    break;
                                }
                                // Any other menu item is reported as handled, without sorting or
                                // redrawing.
                                default: {
                                    return true;
                                }
                            }
                            getAdapter().notifyDataSetChanged();
                            return true;
                        }
                    });
                    menu.show();
                    break;
                }
                case R.id.ButtonNewPlaylist: {
                    if (listener != null) {
                        listener.onNewPlaylist();
                    }
                    break;
                }
                case R.id.ButtonBackupRestorePlaylist: {
                    // This menu only forwards the backup or restore choice; any other item is
                    // still reported as handled.
                    PopupMenu menu = new PopupMenu(view.getContext(), view);
                    menu.inflate(R.menu.playlist_backup_restore);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.ActionBackup: {
                                    if (listener != null) {
                                        listener.onBackup();
                                    }
                                    break;
                                }
                                case R.id.ActionRestore: {
                                    if (listener != null) {
                                        listener.onRestore();
                                    }
                                    break;
                                }
                            }

                            return true;
                        }
                    });
                    menu.show();
                    break;
                }
                case R.id.ButtonSyncPlaylist: {
                    if (listener != null) {
                        listener.onSync();
                    }
                    break;
                }
            }
        }

    }

    private class PlaylistOptionsClickListener implements OnClickListener {

        /**
         * {@link PlaylistItemView} of this options view
         */
        private PlaylistItemView itemView;

        public PlaylistOptionsClickListener(PlaylistItemView itemView) {
            this.itemView = itemView;
        }

        /**
         * Takes the playlist from the row when the options button is tapped, so the popup acts on
         * whatever the row is bound to at that moment.
         */
        @Override
        public void onClick(View view) {
            PopupMenu menu = new PopupMenu(view.getContext(), view);
            menu.inflate(R.menu.playlist_menu);
            menu.setOnMenuItemClickListener(new PlaylistItemMenuListener(itemView.getPlaylist()));
            menu.show();
        }

    }

    private class PlaylistItemMenuListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Playlist captured when the menu was opened; the rename, delete and shuffle actions all
         * use it.
         */
        private Playlist playlist;

        public PlaylistItemMenuListener(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.ActionRename: {
                    if (listener != null) {
                        listener.onRename(playlist);
                    }
                    break;
                }
                case R.id.ActionDelete: {
                    if (listener != null) {
                        // The position is looked up when delete is chosen, using the current order
                        // of playlists.
                        listener.onDelete(playlist, playlists.indexOf(playlist));
                    }
                    break;
                }
                case R.id.ActionShufflePlay: {
                    if (listener != null) {
                        listener.onShufflePlay(playlist);
                    }
                    break;
                }
            }

            return true;
        }

    }

}
