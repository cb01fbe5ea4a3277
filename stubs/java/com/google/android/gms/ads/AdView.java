// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): a banner view sized from its AdSize that,
// once loadAd() has run on the main looper, shows a plain grey block with the word "Ad" and reports onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdView extends ViewGroup {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView placeholder;
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
        addPlaceholder(context);
    }

    /** Reads the layout attributes adSize ("BANNER" / "SMART_BANNER") and adUnitId (text or @string). */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addPlaceholder(context);
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("adSize".equals(name)) {
                adSize = AdSize.fromName(attributeText(attrs, i));
            } else if ("adUnitId".equals(name)) {
                adUnitId = attributeText(attrs, i);
            }
        }
    }

    private void addPlaceholder(Context context) {
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setVisibility(View.INVISIBLE);
        addView(placeholder);
    }

    private String attributeText(AttributeSet attrs, int index) {
        String value = attrs.getAttributeValue(index);
        if (value != null && value.startsWith("@")) {
            int resId = attrs.getAttributeResourceValue(index, 0);
            if (resId != 0) {
                try {
                    return getResources().getString(resId);
                } catch (Resources.NotFoundException e) {
                    // not a string resource: keep the raw value
                }
            }
        }
        return value;
    }

    public void setAdSize(AdSize adSize) {
        // The real AdView throws IllegalStateException if the size is set a second time; this stub
        // just replaces it.
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Marks the view loading, then on the main looper shows the placeholder and calls onAdLoaded. */
    public void loadAd(AdRequest request) {
        // The request is ignored and nothing checks that adSize and adUnitId are set. The real
        // AdView throws IllegalStateException when either is missing and may fail to load, while
        // this stub always reports onAdLoaded.
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                placeholder.setVisibility(View.VISIBLE);
                requestLayout();
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            if (adSize.widthDp < 0) {
                width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? getResources().getDisplayMetrics().widthPixels
                        : MeasureSpec.getSize(widthMeasureSpec);
            } else {
                width = (int) (adSize.widthDp * density + 0.5f);
            }
            height = (int) (adSize.heightDp * density + 0.5f);
        }
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
        placeholder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeholder.layout(0, 0, r - l, b - t);
    }
}
