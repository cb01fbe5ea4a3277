package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Draws the indicator for allowing the user to visualize voice
 * recognition state and current sound levels.
 */
public class ListeningIndicator extends View {
    Paint paint;
    RotationAngle rotation;
    Transition transition;
    private float dotX0;
    private float dotX1;
    private float dotX2;
    private float dotX3;
    private float dotX4;
    private double speed = 1.0; // full rotation speed, in circles/second
    /**
     * State 1 draws the waving dots while idle; state 2 draws bars once listening has started.
     */
    private int state = 1;
    private int width = 144; // intended width (measure specs take priority if supplied)
    private int height = 72; // desired height (measure specs take priority if supplied)
    private int dotRadius = 8; // the radius of each dot
    private int sineAmplitude = 8; // vertical vibration amplitude when in SINE state
    private int barAmplitude = 8; // the height of each bar
    private int minAmplitude = 8; // the minimum bar height (so that dots are drawn)
    private int maxAmplitude = 24; // the maximum bar height
    private float minRms = 0; // the minimum RMSDB value received yet
    private float maxRms = 0; // the maximum RMSDB value received yet
    DisplayMetrics metrics;

    public ListeningIndicator(Context context) {
        super(context);
        initialize();
    }

    public ListeningIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The rotation is built before the density scaling below and does not depend on it.
        rotation = new RotationAngle(speed);
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // These sizes hold until onMeasure replaces width, height and dotRadius with values from
        // the layout.
        width = scaleForDensity(width);
        height = scaleForDensity(height);
        dotRadius = scaleForDensity(dotRadius);
        sineAmplitude = scaleForDensity(sineAmplitude);

        dotX0 = dotRadius;
        // Dots sit at the edges, the centre and roughly the quarter points. For example, with
        // width 144 and radius 8 they fall at 8, 40, 72, 104 and 136.
        dotX1 = dotRadius / 2 + width / 4;
        dotX2 = width / 2;
        dotX3 = width / 2 - dotRadius / 2 + width / 4;
        dotX4 = width - dotRadius;
    }

    private void drawSineDots(Canvas canvas) {
        int angle = rotation.nextAngle();
        float y0 = height / 2 + sineAmplitude * (float) Math.sin(Math.toRadians(angle));
        // Adding 180 degrees puts alternate dots in opposite phase, so the row moves as a wave.
        float y1 = height / 2 + sineAmplitude * (float) Math.sin(Math.toRadians(angle + 180));

        canvas.drawCircle(dotX0, y0, dotRadius, paint);
        canvas.drawCircle(dotX1, y1, dotRadius, paint);
        canvas.drawCircle(dotX2, y0, dotRadius, paint);
        canvas.drawCircle(dotX3, y1, dotRadius, paint);
        canvas.drawCircle(dotX4, y0, dotRadius, paint);
    }

    private void drawBars(Canvas canvas) {
        int angle = rotation.nextAngle();
        float end0 = height / 2 + barAmplitude * (float) Math.sin(Math.toRadians(angle));
        // Each bar runs between two mirrored ends, one on either side of the centre line.
        float mirroredEnd0 = height / 2 + -barAmplitude * (float) Math.sin(Math.toRadians(angle));
        if (transition.isActive()) {
            // For 350 ms after start(), the mirrored end grows out of the first end, so the dots
            // open smoothly into bars.
            mirroredEnd0 = transition.interpolate(end0, mirroredEnd0);
        }
        float barTop0 = end0 > mirroredEnd0 ? mirroredEnd0 : end0;
        float barBottom0 = end0 > mirroredEnd0 ? end0 : mirroredEnd0;

        // The second and fourth bars lag the others by a quarter turn.
        float end1 = height / 2 + barAmplitude * (float) Math.sin(Math.toRadians(angle + 90));
        float mirroredEnd1 = height / 2 + -barAmplitude * (float) Math.sin(Math.toRadians(angle + 90));
        if (transition.isActive()) {
            mirroredEnd1 = transition.interpolate(end1, mirroredEnd1);
        }
        float barTop1 = end1 > mirroredEnd1 ? mirroredEnd1 : end1;
        float barBottom1 = end1 > mirroredEnd1 ? end1 : mirroredEnd1;


        canvas.drawCircle(dotX0, end0, dotRadius, paint);
        canvas.drawCircle(dotX0, mirroredEnd0, dotRadius, paint);
        canvas.drawRect(dotX0 - dotRadius, barTop0, dotX0 + dotRadius, barBottom0, paint);

        canvas.drawCircle(dotX1, end1, dotRadius, paint);
        canvas.drawCircle(dotX1, mirroredEnd1, dotRadius, paint);
        canvas.drawRect(dotX1 - dotRadius, barTop1, dotX1 + dotRadius, barBottom1, paint);

        canvas.drawCircle(dotX2, end0, dotRadius, paint);
        canvas.drawCircle(dotX2, mirroredEnd0, dotRadius, paint);
        canvas.drawRect(dotX2 - dotRadius, barTop0, dotX2 + dotRadius, barBottom0, paint);

        canvas.drawCircle(dotX3, end1, dotRadius, paint);
        canvas.drawCircle(dotX3, mirroredEnd1, dotRadius, paint);
        canvas.drawRect(dotX3 - dotRadius, barTop1, dotX3 + dotRadius, barBottom1, paint);

        canvas.drawCircle(dotX4, end0, dotRadius, paint);
        canvas.drawCircle(dotX4, mirroredEnd0, dotRadius, paint);
        canvas.drawRect(dotX4 - dotRadius, barTop0, dotX4 + dotRadius, barBottom0, paint);
    }

    private int scaleForDensity(int pixelSize) {
        // Scale the size up for the current pixel density
        int scaledSize = pixelSize;
        // Densities not listed here, including 160, keep the base size. 640 uses the same factor
        // as 480.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                scaledSize = (int) Math.floor((double) scaledSize * 1.5);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                scaledSize *= 2;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
                scaledSize *= 3;
                break;
        }
        return scaledSize;
    }

    public void reset() { state = 1; }
    public void start() {
        // Calling start() again while already listening does not restart the opening transition.
        if (state == 1) {
            state = 2;
            transition = new Transition();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case 1:
                rotation.speed = 1.0;
                drawSineDots(canvas);
                break;
            case 2:
                rotation.speed = 0.6;
                drawBars(canvas);
                break;
        }
        // Asking for another draw every frame keeps the animation running continuously.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = View.MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // If our parents can tell us exactly how big we should be, take their advice.
        if (specWidth == View.MeasureSpec.EXACTLY && specHeight == View.MeasureSpec.EXACTLY) {
            width = measuredWidth;
            height = measuredHeight;
        } else if (specWidth == View.MeasureSpec.EXACTLY && specHeight == View.MeasureSpec.AT_MOST) {
            // Matching parent width: do it.
            width = measuredWidth;
            // We cannot use the AT_MOST height alone here. But,
            // if the parent is smaller than our intended desired height, then do it.
            height = width / 2;
            if (height > measuredHeight) { height = measuredHeight; }
        } else if (specWidth == View.MeasureSpec.EXACTLY && specHeight == View.MeasureSpec.UNSPECIFIED) {
            // If the width is android:layout_width="match_parent", then that should be good.
            // Get width from measureSpec, and height should be half that.
            width = measuredWidth;
            height = width / 2;
        }

        // The dot size follows the measured width, so the density-scaled radius from initialize()
        // is replaced.
        dotRadius = width / 18;
        dotX0 = dotRadius;
        dotX1 = dotRadius / 2 + width / 4;
        dotX2 = width / 2;
        dotX3 = width / 2 - dotRadius / 2 + width / 4;
        dotX4 = width - dotRadius;

        setMeasuredDimension(width, height);
    }

    public void setRmsdb(float rmsdb) {
        if (rmsdb < minRms) { minRms = rmsdb; }
        if (rmsdb > maxRms) { maxRms = rmsdb; }
        float rmsRange = maxRms - minRms;
        // The position of rmsdb within the observed range, 0 to 1; 0 while the range is still
        // zero.
        float rmsPosition = rmsRange > 0 ? (rmsdb - minRms) / rmsRange : 0;
        float ampRange = maxAmplitude - minAmplitude;
        // For example, with a range of 10 and rmsdb 5, the amplitude is floor(8 + 16 * 0.5), which
        // is 16.
        barAmplitude = (int) Math.floor(minAmplitude + ampRange * rmsPosition);
    }

    private class RotationAngle {
        public double speed;
        private double angle = 0;
        private long lastUpdate;

        public RotationAngle(double rotationSpeed) {
            lastUpdate = System.currentTimeMillis();
            speed = rotationSpeed;
        }

        public int nextAngle() {
            double rotations = speed / 1000; // rotations per ms used
            float dtms = (float) (System.currentTimeMillis() - lastUpdate);
            // The angle advances by elapsed time, not by frame count. For example, at speed 0.6
            // and 50 ms the angle moves 0.0006 * 50 * 360, which is 10.8 degrees; the fraction
            // is kept for the next frame.
            double degrees = Math.abs(rotations * dtms * 360);
            angle = (angle + degrees) % 360;
            lastUpdate = System.currentTimeMillis();
            return (int) angle;
        }
    }

    private class Transition {
        private long startTime;
        private boolean active = false;

        public Transition() {
            startTime = System.currentTimeMillis();
            active = true;
        }

        public float interpolate(float start, float finish) {
            // Linear transition from start to finish over 350ms.
            // nowAt = position in 350ms transition between start and finish.
            long now = System.currentTimeMillis();
            long nowAt = now - startTime;
            // Once 350 ms have passed, the transition turns itself off and returns the end value
            // from then on.
            if (nowAt >= 350) {
                active = false;
                return finish;
            } else {
                float range = start - finish;
                // For example, going from 10 to 30 at 175 ms gives 10 - 175 * (-20) / 350, which
                // is 20.
                return start - nowAt * range / 350;
            }
        }

        public boolean isActive() {
            return active;
        }
    }
}
