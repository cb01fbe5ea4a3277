/*
 * Header of controls for a video: title and details text, like and dislike counters, a favorite
 * button, a share button and an autoplay switch. The constructor inflates the layout into this
 * vertical LinearLayout, keeps references to the children and registers itself as their click,
 * long-click and check-change listener. Each handler forwards the event to one
 * PrimaryHeaderListener, chosen by view id. The setters push display state in from outside.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ralladex.handsfreemusic.R;

public class PrimaryHeaderView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView videoTitleView;
    private TextView videoDetailsView;
    private TextView likesCounterView;
    private TextView dislikesCounterView;
    private ImageView favoriteButton;
    private View shareButton;
    private SwitchCompat autoplaySwitch;

    private PrimaryHeaderListener listener;

    public PrimaryHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrimaryHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        inflate(context, R.layout.primary_header_view, this);
        videoTitleView = findViewById(R.id.VideoTitle);
        videoDetailsView = findViewById(R.id.VideoDetails);
        likesCounterView = findViewById(R.id.likes_counter);
        dislikesCounterView = findViewById(R.id.dislikes_counter);
        favoriteButton = findViewById(R.id.button_favorite);
        shareButton = findViewById(R.id.button_share);
        autoplaySwitch = findViewById(R.id.switch_autoplay);
        favoriteButton.setOnClickListener(this);
        favoriteButton.setOnLongClickListener(this);
        shareButton.setOnClickListener(this);
        autoplaySwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Returns early when no listener is set, so toggles made before setListener are not reported.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener == null) {
            return;
        }

        switch (buttonView.getId()) {
            case R.id.switch_autoplay: {
                listener.onAutoplayToggled(isChecked);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.button_favorite: {
                listener.onFavoriteClick();
                break;
            }
            case R.id.button_share: {
                listener.onShare();
                break;
            }
        }
    }

    /**
     * Returns true only for the favorite button with a listener set, which marks the long press as
     * handled. In every other case it returns false, leaving the press unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        if (listener == null) {
            return false;
        }

        switch (view.getId()) {
            case R.id.button_favorite: {
                listener.onFavoriteLongClick();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Only changes the button's selected state; the listener is not called.
     */
    public void setButtonFavoriteSelected(boolean favorite) {
        favoriteButton.setSelected(favorite);
    }

    public void setDislikesCounterText(String text) {
        dislikesCounterView.setText(text);
    }

    public void setLikesCounterText(String text) {
        likesCounterView.setText(text);
    }

    public void setListener(PrimaryHeaderListener listener) {
        this.listener = listener;
    }

    /**
     * setChecked fires onCheckedChanged when the state actually changes, so a listener that is
     * already set also receives onAutoplayToggled for this programmatic change.
     */
    public void setSwitchAutoplayNextChecked(boolean checked) {
        autoplaySwitch.setChecked(checked);
    }

    public void setVideoDetailsText(String text) {
        videoDetailsView.setText(text);
    }

    public void setVideoTitleText(String text) {
        videoTitleView.setText(text);
    }

    public interface PrimaryHeaderListener {

        void onFavoriteClick();

        void onFavoriteLongClick();

        void onShare();

        void onAutoplayToggled(boolean checked);

    }

}
