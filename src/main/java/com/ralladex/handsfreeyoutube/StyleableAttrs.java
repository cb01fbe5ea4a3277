package com.ralladex.handsfreeyoutube;

import com.ralladex.handsfreemusic.R;

/**
 * Grouped attribute resource ids, used as int arrays in the styleable form.
 */
public final class StyleableAttrs {
    // Attribute resource ids of the app's styleables, ascending as obtainStyledAttributes needs.
    public static final int[] floatingPlayerViewAttrs = {R.attr.playerCollapsed, R.attr.playerLocked};
    public static final int[] mySettingItemAttrs = {R.attr.settingTitle, R.attr.settingSummary};
    public static final int[] ytPlayerViewAttrs = {R.attr.sourceId};
}
