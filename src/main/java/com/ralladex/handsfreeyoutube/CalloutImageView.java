/*
 * Clips its image to a path whose two left corners are rounded by quadratic curves of
 * callout_corner_radius and whose right side is square.
 */
package com.ralladex.handsfreeyoutube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralladex.handsfreemusic.R;

public class CalloutImageView extends AppCompatImageView {

    private Path path;

    private int cornerRadius;

    public CalloutImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        path = new Path();

        loadCornerRadius();
    }

    private void loadCornerRadius() {
        cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.callout_corner_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw so it follows the current size; with radius 16, width 100 and
        // height 60, the straight left edge runs from y 16 to y 44.
        path.reset();
        path.moveTo(cornerRadius, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(cornerRadius, getHeight());
        path.quadTo(0, getHeight(), 0, getHeight() - cornerRadius);
        path.lineTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);

        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
