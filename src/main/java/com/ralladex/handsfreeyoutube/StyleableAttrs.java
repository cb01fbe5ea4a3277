package com.ralladex.handsfreeyoutube;

/**
 * Grouped attribute resource ids, used as int arrays in the styleable form.
 */
public final class StyleableAttrs {
    // Attribute resource ids of the app's styleables.
    public static final int[] firstAttrIds = {2130903107, 2130903984};
    public static final int[] secondAttrIds = {2130903528, 2130903853};
    public static final int[] thirdAttrIds = {2130904017};
}
