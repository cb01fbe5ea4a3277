/*
 * A vertical tile for a video category with a title and a thumbnail. setThumb loads the image from
 * the app's assets under video_categories_thumbs, and setTitle sets the text.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralladex.handsfreemusic.R;

import java.io.IOException;
import java.io.InputStream;

public class VideoCategoryView extends LinearLayout {
    private TextView titleView;

    public VideoCategoryView(Context context) {
        this(context, null);
    }

    public VideoCategoryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCategoryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.video_category_item, this);
        setOrientation(LinearLayout.VERTICAL);
        titleView = findViewById(R.id.Title);
    }

    public void setThumb(String assetPath) {
        // A null path leaves the current image unchanged.
        if (assetPath == null) {
            return;
        }
        // The path is relative to the asset folder; for example, "a.png" opens
        // video_categories_thumbs/a.png. The stream is closed by try-with-resources. A missing or
        // unreadable asset only prints the stack trace and keeps the current image.
        try (InputStream is = getContext().getAssets().open("video_categories_thumbs/" + assetPath)) {
            Drawable drawable = Drawable.createFromStream(is, null);
            ImageView thumb = findViewById(R.id.Thumb);
            thumb.setImageDrawable(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
