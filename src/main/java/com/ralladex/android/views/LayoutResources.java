package com.ralladex.android.views;

public final class LayoutResources {
    public static final int altLayoutId = 2131427474;
    /**
     * Inflated by SearchSuggestionsView.setUpViews; it must match the built layout id.
     */
    public static final int searchLayoutId = 2131427475;
}
