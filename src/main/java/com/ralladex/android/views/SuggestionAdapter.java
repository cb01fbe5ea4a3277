/*
 * Adapts a list of suggestion strings into RecyclerView rows. Each row colors a prefix as long as
 * the current query and forwards taps on the text or the delete button to one listener.
 * collapsedCount decides per position which of two containers in the row is visible: positions
 * below it show the normal container and the rest show the expand container. setQuery, setListener
 * and setCollapsedCount only store values, so rows already bound change only when they are bound
 * again.
 */
package com.ralladex.android.views;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralladex.handsfreemusic.R;

import java.util.ArrayList;

public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>{

    /**
     * Both callbacks receive the text the tapped row's TextView shows when the tap happens.
     */
    interface SuggestionListener {
        void onSuggestionClicked(String query);
        void onSuggestionEditClicked(String query);
    }

    private ArrayList<String> suggestions;
    private SuggestionListener listener;
    /**
     * With the default of 0, every row shows the expand container until a caller raises it.
     */
    private int collapsedCount = 0;

    /**
     * The span at binding uses only this string's length, so passing null here makes binding throw
     * on query.length().
     */
    private String query = "";

    /**
     * Keeps the caller's list itself, not a copy, so getItemCount and binding read whatever the
     * list holds at that moment.
     */
    SuggestionAdapter(ArrayList<String>  suggestions){
        this.suggestions = suggestions;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, and the cast requires
        // the suggestion_item layout's root to be a LinearLayout.
        LinearLayout v = (LinearLayout) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.suggestion_item, parent, false);

        return new SuggestionViewHolder(v);
    }

    public void setQuery(String query){
        this.query = query;
    }

    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        // Visibility is set before the early returns so a recycled holder never keeps the
        // containers of its previous position; with collapsedCount 3, positions 0 to 2 show
        // normalContainer and 3 onward show expandContainer.
        if(position >= collapsedCount){
            holder.normalContainer.setVisibility(View.GONE);
            holder.expandContainer.setVisibility(View.VISIBLE);
        }else{
            holder.normalContainer.setVisibility(View.VISIBLE);
            holder.expandContainer.setVisibility(View.GONE);
        }

        if(position >= this.suggestions.size())
            return;

        String suggestion = this.suggestions.get(position);
        if(suggestion == null)
            return;

        SpannableString spannableString = new SpannableString(suggestion);


        int color = ContextCompat.getColor(holder.suggestionText.getContext(), R.color.suggestion_highlight);
        // Colors the first query.length() characters whether or not they match the query: query
        // "ab" on suggestion "xyz" colors "xy", and a suggestion shorter than the query gets no
        // color.
        if(spannableString.length() >= query.length()) {
            spannableString.setSpan(new ForegroundColorSpan(color), 0, query.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        holder.suggestionText.setText(spannableString);


        // The listeners are attached again on every bind and read the TextView at tap time, so a
        // recycled holder reports its current text, not the text it held when first bound.
        holder.suggestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSuggestionClicked(holder.suggestionText.getText().toString());
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSuggestionEditClicked(holder.suggestionText.getText().toString());
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    /**
     * Looks up the four child views once per inflated row so binding does not search the layout
     * again.
     */
    static class SuggestionViewHolder extends RecyclerView.ViewHolder{
        View normalContainer;
        View expandContainer;
        TextView suggestionText;
        View deleteButton;

        SuggestionViewHolder(LinearLayout layout) {
            super(layout);
            normalContainer = layout.findViewById(R.id.normalContainer);
            expandContainer = layout.findViewById(R.id.expandContainer);
            suggestionText = layout.findViewById(R.id.suggestionText);
            deleteButton = layout.findViewById(R.id.deleteButton);
        }



    }

    public void setCollapsedCount(int collapsedCount) {
        this.collapsedCount = collapsedCount;
    }
}
