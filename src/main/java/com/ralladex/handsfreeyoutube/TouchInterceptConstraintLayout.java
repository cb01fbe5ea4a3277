/*
 * Lets an outside TouchInterceptor decide, per event, whether this layout takes a touch stream
 * from its children; returning true sends the rest of that gesture to this layout's own
 * onTouchEvent. Without an interceptor it never intercepts.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class TouchInterceptConstraintLayout extends ConstraintLayout {

    public interface TouchInterceptor {
        boolean shouldIntercept(MotionEvent event);
    }

    public TouchInterceptor touchEventInterceptor;

    public TouchInterceptConstraintLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(touchEventInterceptor != null)
            return touchEventInterceptor.shouldIntercept(ev);

        return false;
    }

    public void setTouchEventInterceptor(TouchInterceptor touchEventInterceptor) {
        this.touchEventInterceptor = touchEventInterceptor;
    }
}
