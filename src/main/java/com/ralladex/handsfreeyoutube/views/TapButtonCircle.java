/*
 * Draws a filled, anti-aliased circle centred in a square view whose sides are 2 × maxRadius.
 * playTapAnimation grows the radius from minRadius to maxRadius over 400 ms, and each animation
 * step stores the new radius and redraws. When the animation ends the radius goes back to 0, so
 * nothing is drawn until the next tap.
 */
package com.ralladex.handsfreeyoutube.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;

public class TapButtonCircle extends View {
    Paint paint;
    private final ValueAnimator animator;
    private final int minRadius = (int) getResources().getDimension(R.dimen.tap_button_circle_min);
    private final int maxRadius = (int) getResources().getDimension(R.dimen.tap_button_circle_max);

    private int radius = 0;
    private int duration = 400;

    public TapButtonCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.tap_button_color));

        animator = ValueAnimator.ofInt(minRadius, maxRadius);
        animator.setDuration(duration);
        // A null interpolator makes the radius change linearly over time.
        animator.setInterpolator(null);
        animator.addUpdateListener(new CircleAnimatorListener());
        animator.addListener(new CircleAnimatorListener());
    }

    public void playTapAnimation() {
        if (animator.isRunning()) {
            // A tap during a running animation is ignored instead of restarting it.
            return;
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(maxRadius, maxRadius, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are overridden; the size is always the circle's full
        // diameter.
        setMeasuredDimension(maxRadius * 2, maxRadius * 2);
    }

    private class CircleAnimatorListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            radius = 0;
            invalidate();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            radius = (int) animator.getAnimatedValue();
            invalidate();
        }
    }
}
