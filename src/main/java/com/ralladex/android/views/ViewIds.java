package com.ralladex.android.views;

import com.ralladex.handsfreemusic.R;

public final class ViewIds {
    public static final int closeButton = R.id.closeButton;
    public static final int searchInput = R.id.searchInput;
    public static final int clearButton = R.id.clearButton;
    public static final int suggestionList = R.id.suggestionList;
    public static final int normalContainer = R.id.normalContainer;
    public static final int expandContainer = R.id.expandContainer;
    public static final int suggestionText = R.id.suggestionText;
    public static final int deleteButton = R.id.deleteButton;
}
