package com.ralladex.android.views;

import com.ralladex.handsfreemusic.R;

public final class ViewColors {
    public static final int suggestionHighlight = R.color.suggestion_highlight;
}
