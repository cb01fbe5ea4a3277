package com.ralladex.android.views;

public final class LayoutResources {
    public static final int altLayoutId = 2131427474;
    /**
     * The id of layout search_suggestions_view, which res/values/public.xml pins to this number.
     */
    public static final int searchLayoutId = 2131427475;
}
