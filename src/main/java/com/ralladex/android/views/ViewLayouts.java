package com.ralladex.android.views;

import com.ralladex.handsfreemusic.R;

public final class ViewLayouts {
    public static final int suggestionItem = R.layout.suggestion_item;
}
