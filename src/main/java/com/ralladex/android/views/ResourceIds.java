/*
 * Holds a single integer resource id as a public constant.
 */
package com.ralladex.android.views;

public final class ResourceIds {
    public static final int resourceId = 2131034360;
}
