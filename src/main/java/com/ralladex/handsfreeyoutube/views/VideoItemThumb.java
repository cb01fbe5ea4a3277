/*
 * Shows a video thumbnail cropped to fill the view, sizing itself at 16:9 from its width unless
 * both dimensions are fixed. Each measure pass records the width and picks a URL: thumbUrl when
 * the width is over 120 px and thumbUrl is set, otherwise defaultThumbUrl. It then shows the
 * cached bitmap for that URL or enqueues the URL with ThumbnailCache. The view registers with
 * ThumbnailCache while attached to a window, and reloadThumb shows whichever of its URLs already
 * has a cached bitmap.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralladex.handsfreeyoutube.network.ThumbnailCache;

public class VideoItemThumb extends AppCompatImageView {
    /**
     * Stays 0 until the first measure pass; setThumbUrls uses it to tell whether a size is known
     * yet.
     */
    private int width = 0;

    private String defaultThumbUrl = "";
    private String thumbUrl = "";

    public VideoItemThumb(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyCenterCrop();
    }

    private void applyCenterCrop() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    private void setSizeAndLoad(int width, int height) {
        this.width = width;
        setMeasuredDimension(width, height);

        // Wider views use the larger thumbnail when one is available
        String url = width > 120 && thumbUrl != null
                ? thumbUrl : defaultThumbUrl;

        if (ThumbnailCache.getThumbnail(url) != null) {
            setImageBitmap(ThumbnailCache.getThumbnail(url));
        } else {
            ThumbnailCache.enqueue(url);
        }
    }

    public void reloadThumb() {
        if (thumbUrl != null) {
            Bitmap bitmap = ThumbnailCache.getThumbnail(thumbUrl);
            if (bitmap != null) {
                setImageBitmap(bitmap);
                return;
            }
        }
        if (defaultThumbUrl != null) {
            Bitmap bitmap = ThumbnailCache.getThumbnail(defaultThumbUrl);
            if (bitmap != null) {
                setImageBitmap(bitmap);
                return;
            }
        }
        // Neither URL has a cached bitmap, so the previous image is cleared rather than left in
        // place.
        setImageBitmap(null);
    }

    public void setThumbUrls(String defaultThumbUrl, String thumbUrl) {
        this.defaultThumbUrl = defaultThumbUrl;
        this.thumbUrl = thumbUrl;

        // The old bitmap is always cleared. Before the first measure the load is left to
        // onMeasure; after it, the load happens here with the same URL choice as setSizeAndLoad.
        setImageBitmap(null);
        if (width > 0) {
            String url = width > 120 && thumbUrl != null ? thumbUrl : defaultThumbUrl;

            if (ThumbnailCache.getThumbnail(url) != null) {
                setImageBitmap(ThumbnailCache.getThumbnail(url));
            } else {
                ThumbnailCache.enqueue(url);
            }
        }
    }

    public String getDefaultThumbUrl() {
        return defaultThumbUrl;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ThumbnailCache.addVisibleView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ThumbnailCache.removeVisibleView(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The size defaults to 120 × 67 whenever the width spec is not EXACTLY, whatever the
        // height spec is.
        int height = 67;
        int width = 120;

        // Keep a 16:9 ratio unless both dimensions are fixed
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            height = heightSize;
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.UNSPECIFIED) {
            width = widthSize;
            // Example: an exact width of 320 gives a height of 9 × 320 / 16 = 180; with an AT_MOST
            // height of 150, the next branch cuts it to 150.
            height = 9 * width / 16;
        } else if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.AT_MOST) {
            width = widthSize;
            height = 9 * width / 16;
            if (height > heightSize) {
                height = heightSize;
            }
        }

        setSizeAndLoad(width, height);
    }
}
