/*
 * Lays out a settings row with a title, a summary and a switch, taking the title and summary from
 * XML attributes. The constructor reads the attributes and inflates the row layout into itself;
 * onFinishInflate then fills in the texts and hooks up the switch. Every change to the switch,
 * whether made by the user, by toggle or by setChecked, reaches the ChangeListener as onEnabled or
 * onDisabled with this view's XML id.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.StyleableAttrs;

public class MySettingItem extends RelativeLayout {
    public interface ChangeListener {
        void onEnabled(int viewId);
        void onDisabled(int viewId);
    }

    private int viewId;
    private String title;
    private String summary;
    private SwitchCompat switcher;
    private ChangeListener changeListener;

    public MySettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The View constructor has already applied android:id from attrs, so this is the XML id.
        // It is captured once, and a later setId does not change what listeners receive.
        viewId = getId();
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.mySettingItemAttrs, 0, 0);

        try {
            // Indices 0 and 1 follow the order of the attributes in StyleableAttrs.mySettingItemAttrs.
            title = a.getString(0);
            summary = a.getString(1);

            inflateLayout(context);
        } finally {
            // The TypedArray must be recycled, and it cannot be used afterwards; title and summary
            // have already been copied out of it, so the finally block is safe to run.
            a.recycle();
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_item, this);
    }

    public void toggle() {
        switcher.setChecked(!switcher.isChecked());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);

        TextView summaryView = findViewById(R.id.summary);
        summaryView.setText(summary);

        switcher = findViewById(R.id.switcher);
        switcher.setOnCheckedChangeListener(new CheckedListener());
    }

    /**
     * The switch calls CheckedListener only when its state actually changes, so setting the same
     * value again notifies no one.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            switcher.setChecked(true);
        } else {
            switcher.setChecked(false);
        }
    }

    public void setOnChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }


    private class CheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton cb, boolean checked) {
            if (checked) {
                if (changeListener != null) {
                    changeListener.onEnabled(viewId);
                }
            } else {
                if (changeListener != null) {
                    changeListener.onDisabled(viewId);
                }
            }
        }
    }
}
