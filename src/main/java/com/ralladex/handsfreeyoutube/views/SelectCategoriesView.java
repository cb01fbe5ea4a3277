/*
 * Lists video categories as wrapping items in a RecyclerView, lets the user toggle up to three of
 * them, and reports the picks when the confirm button is tapped. Selection is kept in two places:
 * the selected flags, indexed by adapter position, drive the check marks, and selectedIds keeps
 * the picked ids in order for the listener. setVideoCategories replaces the category list and
 * resets both.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.ralladex.handsfreeyoutube.data.VideoSummary;

import java.util.ArrayList;

/**
 * View for selecting up to three video categories
 *
 */
public class SelectCategoriesView extends ConstraintLayout implements View.OnClickListener {

    private CategoriesAdapter adapter = new CategoriesAdapter();
    /**
     * One flag per category, at the same index as the adapter's list. setCategories replaces it
     * with a new all-false array.
     */
    private boolean[] selected = new boolean[0];
    /**
     * Category ids in the order they were picked.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    private RecyclerView recyclerView;
    private SelectionListener listener;

    public SelectCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_select_categories, this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
        // WRAP lets items flow onto the next line when a row is full.
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CategorySpacingDecoration());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.button: {
                // The listener receives the same list this view keeps editing, not a copy.
                listener.onSelectionConfirmed(selectedIds);
                break;
            }
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setVideoCategories(ArrayList<VideoSummary> categories) {
        adapter.setCategories(categories);
        // The flags are reset, so the ids picked before the change go too.
        selectedIds.clear();
        adapter.notifyDataSetChanged();
    }

    private static class CategorySpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds 32 pixels to the right and bottom of every item, giving gaps between items and
            // between rows.
            outRect.right = 32;
            outRect.bottom = 32;
        }

    }

    private class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder> {

        private ArrayList<VideoSummary> categories = new ArrayList<>();

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {
            holder.label.setText(categories.get(position).getTitle());
            // The activated state and check mark are set from selected on every bind, so a
            // recycled holder never keeps the look of the category it showed before.
            holder.itemView.setActivated(selected[position]);
            holder.checkmark.setVisibility(selected[position] ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a selected item clears its flag and its look and removes its id
                    // from selectedIds.
                    if (selected[position]) {
                        selected[position] = false;
                        view.setActivated(false);
                        holder.checkmark.setVisibility(View.GONE);
                        selectedIds.remove(categories.get(position).getId());
                    } else {
                        // Counts the flags that are set. With three already picked, a tap on a
                        // fourth item is ignored, so at most three flags are ever true.
                        int selectedCount = 0;
                        for (boolean select : selected) {
                            if (select) selectedCount++;
                        }

                        // Max 3 selections
                        if (selectedCount >= 3) {
                            return;
                        }

                        selected[position] = true;
                        view.setActivated(true);
                        selectedIds.add(categories.get(position).getId());
                        // Keep only 3 items
                        if (selectedIds.size() > 3) {
                            selectedIds.remove(0);
                        }
                        holder.checkmark.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_select_categories_item, parent, false);
            return new CategoryViewHolder(layout);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public void setCategories(ArrayList<VideoSummary> categories) {
            // Stores the caller's list as given and makes a fresh flag array of the same size, so
            // every category starts unselected.
            this.categories = categories;
            selected = new boolean[categories.size()];
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {

            public View checkmark;
            public TextView label;

            public CategoryViewHolder(LinearLayout layout) {
                super(layout);
                checkmark = layout.findViewById(R.id.checkmark);
                label = layout.findViewById(R.id.text);
            }

        }

    }

    public interface SelectionListener {

        void onSelectionConfirmed(ArrayList<String> selectedIds);

    }

}
