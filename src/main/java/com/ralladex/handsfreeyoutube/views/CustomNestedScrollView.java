/*
 * A NestedScrollView that reports the vertical delta of each nested pre-scroll from a child to one
 * optional listener, then handles the pre-scroll as usual.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class CustomNestedScrollView extends NestedScrollView {
    public interface PreScrollListener {
        void onPreScroll(int dy);
    }

    private PreScrollListener preScrollListener;

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {
        if (preScrollListener != null) {
            // Only the vertical delta dy is reported.
            preScrollListener.onPreScroll(dy);
        }

        // The listener sees dy before the parent's default pre-scroll handling runs and fills
        // consumed.
        super.onNestedPreScroll(target, dx, dy, consumed, type);
    }

    public void setOnPreScrollListener(PreScrollListener l) {
        preScrollListener = l;
    }
}
