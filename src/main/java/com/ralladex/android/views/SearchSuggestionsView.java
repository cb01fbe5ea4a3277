/*
 * A search bar with a suggestion list beneath it, inflated from a layout in the constructor. Each
 * edit to the input filters the recent queries by prefix, starts a background fetch of remote
 * suggestions and shows the list. The fetch reports back on the UI thread through
 * onSuggestionsReceived, which ignores replies for text no longer in the field. The shown list is
 * always the matched recent queries followed by the last network suggestions, in one list the
 * adapter shares. Submitting, tapping a suggestion or closing hides the view and keyboard and
 * tells the SearchListener.
 */
package com.ralladex.android.views;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.ralladex.handsfreemusic.R;

public class SearchSuggestionsView extends ConstraintLayout {
    private EditText searchInput;
    private RecyclerView suggestionList;
    /**
     * Sent as the language parameter of each suggestion request.
     */
    String language = "en";
    /**
     * Final because the adapter holds this same list; it is refilled in place, never replaced.
     */
    private final ArrayList<String> displayedSuggestions = new ArrayList<>();
    private ArrayList<String> networkSuggestions = new ArrayList<>();
    private ArrayList<String> recentSearchQueries = new ArrayList<>();
    /**
     * Recent queries matching the current text, kept so that a later network reply can be placed
     * after them.
     */
    private ArrayList<String> matchedRecent = new ArrayList<>();
    private SearchListener listener;

    public SearchSuggestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    /**
     * API 24 and above take an explicit legacy mode flag, and older releases only have the
     * one-argument form; tags and entities in a suggestion become plain text.
     */
    private String stripHtml(String html) {
        Spanned body = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                 Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(html);
        return body.toString();
    }

    /**
     * Encodes the text for a URL query and starts a new thread on every call. Both forms are
     * handed over so the reply can be checked against the raw text.
     */
    private void fetchSuggestions(String query) {
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        new Thread(new SuggestionFetcher(this, encodedQuery, query)).start();
    }

    /**
     * An empty query with recent queries lists all of them; otherwise only those starting with the
     * query, ignoring case, are kept, so recent "Rock" and "rap" with query "r" keep both. The
     * adapter gets the number of leading recent matches and the query. The last network list is
     * appended unchanged until a new reply replaces it.
     */
    private void updateSuggestions(String query) {
        matchedRecent.clear();
        if (query.isEmpty() && recentSearchQueries.size() > 0) {
            matchedRecent.addAll(recentSearchQueries);
            suggestionList.setVisibility(VISIBLE);
        } else {
            for (String suggestion : recentSearchQueries) {
                if (suggestion.toLowerCase().startsWith(query.toLowerCase())) {
                    matchedRecent.add(suggestion);
                }
            }
        }
        ((SuggestionAdapter) suggestionList.getAdapter()).setCollapsedCount(matchedRecent.size());
        ((SuggestionAdapter) suggestionList.getAdapter()).setQuery(query);
        displayedSuggestions.clear();
        displayedSuggestions.addAll(matchedRecent);
        displayedSuggestions.addAll(networkSuggestions);
        suggestionList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread. A reply whose query no longer equals the field's text is dropped, so
     * a slow answer to an earlier keystroke cannot overwrite newer results. The body must be an
     * array whose element 1 is an array of entries with the suggestion text at index 0; a parse
     * error skips the refresh.
     */
    final void onSuggestionsReceived(String query, String result) {
        if (!query.equals(searchInput.getText().toString())) {
            return;
        }
        networkSuggestions.clear();
        try {
            JSONArray root = new JSONArray(result);
            JSONArray jsonSuggestions = root.getJSONArray(1);
            int length = jsonSuggestions.length();
            for (int i = 0; i < length; i++) {
                JSONArray entry = jsonSuggestions.getJSONArray(i);
                String suggestion = stripHtml(entry.getString(0));
                networkSuggestions.add(suggestion);
            }
            displayedSuggestions.clear();
            displayedSuggestions.addAll(matchedRecent);
            displayedSuggestions.addAll(networkSuggestions);
            suggestionList.getAdapter().notifyDataSetChanged();
        } catch (JSONException e) {
            // ignore
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void setUpViews() {
        inflate(getContext(), R.layout.search_suggestions_view, this);
        // Clearing the text fires the watcher, which shows the list, so the list is hidden again
        // after it.
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                setVisibility(GONE);
                if (listener != null) {
                    listener.onClear();
                }
                suggestionList.setVisibility(GONE);
                hideKeyboard();
            }
        });
        searchInput = findViewById(R.id.searchInput);
        // Gaining focus, including through setVisibility(VISIBLE), asks for the soft keyboard.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard();
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The query is read before the field is cleared, which fires the watcher, so
                    // the GONE calls come after it.
                    String query = v.getText().toString();
                    searchInput.setText("");
                    suggestionList.setVisibility(GONE);
                    setVisibility(GONE);
                    hideKeyboard();
                    // Blank or whitespace-only queries close the view without a submit; returning
                    // true consumes the search action.
                    if (listener != null && !query.trim().isEmpty()) {
                        listener.onSubmit(query);
                    }
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable e) {
                // Every change, including setText calls made by this class, refilters the list and
                // starts a new request.
                String query = searchInput.getText().toString();
                updateSuggestions(query);
                fetchSuggestions(query);
                suggestionList.setVisibility(VISIBLE);
            }
        });
        findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the field; the watcher then shows the recent queries again.
                searchInput.setText("");
            }
        });
        suggestionList = findViewById(R.id.suggestionList);
        suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
        SuggestionAdapter adapter = new SuggestionAdapter(displayedSuggestions);
        adapter.setListener(new SuggestionAdapter.SuggestionListener() {
            @Override
            public void onSuggestionClicked(String suggestion) {
                // Clearing first fires the watcher, so the list is hidden afterwards; the
                // suggestion is then submitted as tapped.
                searchInput.setText("");
                suggestionList.setVisibility(GONE);
                setVisibility(GONE);
                hideKeyboard();
                if (listener != null) {
                    listener.onSubmit(suggestion);
                }
            }
            @Override
            public void onSuggestionEditClicked(String suggestion) {
                // Puts the suggestion into the field for editing with the cursor at its end; the
                // watcher refilters and fetches for it.
                searchInput.setText(suggestion);
                searchInput.setSelection(suggestion.length());
            }
        });
        suggestionList.setAdapter(adapter);
    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without separators. It is
     * package-private so that the fetcher can call it.
     */
    final String readStream(InputStream stream, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up on the next refilter.
     */
    public void setRecentSearchQueries(ArrayList<String> queries) {
        recentSearchQueries = queries;
    }

    /**
     * Showing the view focuses the input, which raises the keyboard, and refilters with an empty
     * query so that recent searches appear.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            searchInput.requestFocus();
            updateSuggestions("");
        }
    }

    /**
     * onSubmit receives a search-action query or a tapped suggestion; onClear is called from the
     * close button.
     */
    public interface SearchListener {
        void onSubmit(String query);

        void onClear();
    }
}
