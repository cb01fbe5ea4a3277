package com.ralladex.handsfreeyoutube;

import com.ralladex.handsfreemusic.R;

/**
 * Grouped attribute resource ids, used as int arrays in the styleable form.
 */
public final class StyleableAttrs {
    // Attribute resource ids of the app's styleables, ascending as obtainStyledAttributes needs.
    public static final int[] firstAttrIds = {R.attr.playerCollapsed, R.attr.playerLocked};
    public static final int[] secondAttrIds = {R.attr.settingTitle, R.attr.settingSummary};
    public static final int[] thirdAttrIds = {R.attr.sourceId};
}
