/*
 * Builds a floating media player panel entirely in code, as a custom ViewGroup with two layers
 * that fill the same bounds. The player layer holds a web player frame, titles, transport buttons,
 * a shared mic/eye/lock slot, a banner ad, a remove-ads tooltip, collapse/expand buttons and a
 * brightness toggle. The voice-search layer holds a listening indicator, state or query text and a
 * cancel button. Callers reach the child views through getters and attach their own handlers,
 * while only the brightness toggle click is handled here and forwarded to a
 * BrightnessToggleListener. onMeasure sizes the panel and measures the ad, tooltip and toggle,
 * then onLayout measures and places the rest using those measurements. The collapsed, locked and
 * bannerVisible flags are shared by the setters and both layout passes.
 */
package com.ralladex.handsfreeyoutube.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.ralladex.handsfreemusic.R;
import com.ralladex.handsfreeyoutube.StyleableAttrs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingPlayerView extends ViewGroup implements View.OnClickListener
{
	/**
	 * Receives the brightness state after it has flipped. It is only called while a listener is
	 * set.
	 */
	public interface BrightnessToggleListener
	{
		void onAutoBrightnessEnabled();
		void onAutoBrightnessDisabled();
	}

	/**
	 * Image view that carries the auto-brightness flag. The flag starts true to match the auto
	 * icon, and onClick flips it directly through the nesting.
	 */
	private static class BrightnessToggleView extends AppCompatImageView
	{
		private boolean autoBrightness = true;

		public BrightnessToggleView(final Context context)
		{
			super(context);
			setImageResource(R.drawable.fp_brightness_auto);
		}

		public boolean isAutoBrightness()
		{
			return autoBrightness;
		}
	}

	/**
	 * Static, so it is shared by all instances, and each constructor overwrites it with the
	 * current display density. Every dp constant in measure and layout is multiplied by it, and
	 * the default of 1 applies only before any instance exists.
	 */
	private static float density = 1;
	/**
	 * Replaced in the constructor by 4dp in pixels. It is used as this view's horizontal padding
	 * and as the inset of both layers.
	 */
	private int edgePadding = 4;
	/**
	 * General spacing of 8dp in pixels, used for margins, the tooltip's inner padding and button
	 * spacing.
	 */
	private int padding;
	/**
	 * Horizontal distance of 15dp between the player frame and the text and button column.
	 */
	private int gap;

	private ViewGroup voiceSearchLayer;
	private ViewGroup playerLayer;
	private ListeningIndicator listeningIndicator;
	private TextView voiceSearchState;
	private TextView voiceSearchQuery;
	private AppCompatImageView buttonCancel;
	private FrameLayout playerFrame;
	private WebPlayerView webPlayerView;
	private TextView appName;
	private TextView videoTitle;
	private TextView videoChannelTitle;
	private AppCompatImageView buttonPrev;
	private AppCompatImageView buttonPlay;
	private AppCompatImageView buttonPause;
	private AppCompatImageView buttonNext;
	private AppCompatImageView buttonMic;
	private AppCompatImageView buttonEye;
	private AppCompatImageView buttonLock;
	private AdView adView;
	/**
	 * Set once by the ad listener on the first successful load. Both onMeasure and onLayout
	 * require it before giving room to the banner or placing it.
	 */
	private boolean adLoaded;
	private TextView removeAdsTooltip;
	private AppCompatImageView tooltipArrow;
	private AppCompatImageView buttonExpand;
	private AppCompatImageView buttonCollapse;
	private BrightnessToggleView brightnessToggle;
	private BrightnessToggleListener listener;
	/**
	 * Requested banner state. setBannerVisible records it even when the ad view is left hidden,
	 * and onMeasure reads it to decide whether to add height.
	 */
	private boolean bannerVisible = false;
	/**
	 * Changes the measured width in onMeasure and where onLayout puts the collapse and expand
	 * buttons.
	 */
	private boolean collapsed = false;
	/**
	 * Remembered so that setCollapsed can restore the lock icon instead of the mic after
	 * expanding.
	 */
	private boolean locked = false;

	public FloatingPlayerView(final Context context)
	{
		this(context, null);
	}

	public FloatingPlayerView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.floatingPlayerViewAttrs);

		// Reads the default display's density. At 2.0 this gives edgePadding 8, padding 16 and gap
		// 30 pixels. The int casts truncate, so at 1.5 the gap of 22.5 becomes 22.
		final DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		edgePadding = (int)(4 * density);
		padding = (int)(8 * density);
		gap = (int)(15 * density);

		// Only horizontal padding is set. onLayout insets the layers by edgePadding itself, and
		// onMeasure subtracts this padding from the ad's width.
		setPadding(edgePadding, 0, edgePadding, 0);

		// Starts hidden. The two layers share the same bounds and are switched by
		// showVoiceSearchLayer and showPlayerLayer.
		voiceSearchLayer = new FrameLayout(context);
		voiceSearchLayer.setVisibility(GONE);
		voiceSearchLayer.setBackgroundResource(R.drawable.fp_voice_search_layer_bg);
		addView(voiceSearchLayer);

		playerLayer = new FrameLayout(context);
		playerLayer.setBackgroundResource(R.drawable.fp_player_layer_bg);
		addView(playerLayer);

		playerFrame = new FrameLayout(getContext());
		playerFrame.setId(R.id.player_frame);
		playerFrame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		playerLayer.addView(playerFrame);

		webPlayerView = new WebPlayerView(context);
		// The web player fills the fixed-size frame that onLayout places.
		playerFrame.addView(webPlayerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		appName = new TextView(getContext());
		appName.setText(getContext().getString(R.string.app_name));
		appName.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
		appName.setMaxLines(1);
		appName.setTextSize(12);
		playerLayer.addView(appName);

		videoTitle = new TextView(getContext());
		videoTitle.setTextColor(Color.WHITE);
		videoTitle.setMaxLines(1);
		videoTitle.setTextSize(14);
		playerLayer.addView(videoTitle);

		videoChannelTitle = new TextView(context);
		videoChannelTitle.setTextColor(ContextCompat.getColor(context, R.color.floating_player_video_channel_title));
		videoChannelTitle.setMaxLines(1);
		videoChannelTitle.setTextSize(14);
		playerLayer.addView(videoChannelTitle);

		buttonPrev = new AppCompatImageView(context);
		buttonPrev.setId(R.id.fp_button_prev);
		buttonPrev.setImageResource(R.drawable.fp_button_prev);
		playerLayer.addView(buttonPrev);

		// Play starts hidden and pause visible. Both occupy the same bounds, and only one is meant
		// to show at a time.
		buttonPlay = new AppCompatImageView(context);
		buttonPlay.setId(R.id.fp_button_play);
		buttonPlay.setImageResource(R.drawable.fp_button_play);
		buttonPlay.setVisibility(GONE);
		playerLayer.addView(buttonPlay);

		buttonPause = new AppCompatImageView(context);
		buttonPause.setId(R.id.fp_button_pause);
		buttonPause.setImageResource(R.drawable.fp_button_pause);
		playerLayer.addView(buttonPause);

		buttonNext = new AppCompatImageView(context);
		buttonNext.setId(R.id.fp_button_next);
		buttonNext.setImageResource(R.drawable.fp_button_next);
		playerLayer.addView(buttonNext);

		buttonMic = new AppCompatImageView(context);
		buttonMic.setId(R.id.fp_button_mic);
		buttonMic.setImageResource(R.drawable.fp_button_mic);
		playerLayer.addView(buttonMic);

		// Eye and lock start hidden and later take the mic button's place in the same bounds.
		buttonEye = new AppCompatImageView(context);
		buttonEye.setId(R.id.fp_button_eye);
		buttonEye.setImageResource(R.drawable.ic_visibility_off_white_24dp);
		buttonEye.setVisibility(GONE);
		playerLayer.addView(buttonEye);

		buttonLock = new AppCompatImageView(context);
		buttonLock.setId(R.id.fp_button_lock);
		buttonLock.setImageResource(R.drawable.ic_lock_open);
		buttonLock.setVisibility(GONE);
		playerLayer.addView(buttonLock);

		listeningIndicator = new ListeningIndicator(context);
		listeningIndicator.setId(R.id.fp_listening_indicator);
		voiceSearchLayer.addView(listeningIndicator);

		voiceSearchState = new TextView(context);
		voiceSearchState.setId(R.id.fp_voice_search_state);
		voiceSearchState.setTextColor(ContextCompat.getColor(context, R.color.fp_voice_search_state));
		voiceSearchState.setTextSize(15);
		voiceSearchState.setTypeface(Typeface.DEFAULT_BOLD);
		voiceSearchState.setMaxLines(1);
		voiceSearchLayer.addView(voiceSearchState);

		voiceSearchQuery = new TextView(context);
		voiceSearchQuery.setId(R.id.fp_voice_search_query);
		voiceSearchQuery.setTextColor(ContextCompat.getColor(context, R.color.fp_voice_search_query));
		voiceSearchQuery.setTextSize(15);
		voiceSearchQuery.setTypeface(Typeface.DEFAULT_BOLD);
		voiceSearchQuery.setMaxLines(2);
		voiceSearchLayer.addView(voiceSearchQuery);

		buttonCancel = new AppCompatImageView(context);
		buttonCancel.setId(R.id.fp_button_cancel);
		buttonCancel.setImageResource(R.drawable.fp_button_cancel);
		voiceSearchLayer.addView(buttonCancel);

		// The banner starts loading at construction but stays GONE until setBannerVisible(true) is
		// called with an ad unit id present.
		adView = new AdView(context);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(context.getString(R.string.main_banner_ad_unit_id));
		adView.setVisibility(GONE);
		adView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
		adView.loadAd(new AdRequest.Builder().build());
		playerLayer.addView(adView);
		// The listener removes itself after the first load, so adLoaded is set only once and is
		// never cleared.
		adView.setAdListener(new AdListener() { @Override public void onAdLoaded() { adLoaded = true; adView.setAdListener(null); } });

		// Hidden until showRemoveAdsTooltip. onMeasure only measures the tooltip and its arrow
		// while the tooltip is visible.
		removeAdsTooltip = new TextView(context);
		removeAdsTooltip.setText(R.string.Tooltip_RemoveAds);
		removeAdsTooltip.setTextSize(16);
		removeAdsTooltip.setTextColor(Color.WHITE);
		removeAdsTooltip.setBackgroundResource(R.drawable.tooltip_bg);
		removeAdsTooltip.setPadding(padding, padding, padding, padding);
		removeAdsTooltip.setVisibility(GONE);
		playerLayer.addView(removeAdsTooltip);

		tooltipArrow = new AppCompatImageView(context);
		tooltipArrow.setImageResource(R.drawable.tooltip_arrow_down);
		tooltipArrow.setVisibility(GONE);
		playerLayer.addView(tooltipArrow);

		// Expand starts hidden and collapse visible. They share bounds, and setCollapsible or the
		// show methods pick which one appears.
		buttonExpand = new AppCompatImageView(context);
		buttonExpand.setId(R.id.fp_button_expand);
		buttonExpand.setImageResource(R.drawable.ic_expand);
		buttonExpand.setVisibility(GONE);
		playerLayer.addView(buttonExpand);

		buttonCollapse = new AppCompatImageView(context);
		buttonCollapse.setId(R.id.fp_button_collapse);
		buttonCollapse.setImageResource(R.drawable.ic_contract);
		playerLayer.addView(buttonCollapse);

		brightnessToggle = new BrightnessToggleView(context);
		brightnessToggle.setId(R.id.fp_brightness_toggle);
		brightnessToggle.setImageResource(R.drawable.fp_brightness_auto);
		// The only child wired to this view's onClick. It stays hidden until
		// setBrightnessToggleVisible(true).
		brightnessToggle.setOnClickListener(this);
		brightnessToggle.setVisibility(GONE);
		playerLayer.addView(brightnessToggle);

		a.recycle();
	}

	public void setBrightnessToggleVisible(final boolean visible)
	{
		brightnessToggle.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setListener(final BrightnessToggleListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Clicks are ignored until a listener is set. Only the brightness toggle is wired to this
	 * handler; each click flips its auto flag and reports the new state.
	 */
	@Override
	public void onClick(final View v)  
	{
		if (listener == null)
		{
			return;
		}

		if (v.getId() == R.id.fp_brightness_toggle)
		{
			// The flag flips before it is read, so the listener sees the new state. Because the
			// flag starts true, the first click reports onAutoBrightnessDisabled.
			brightnessToggle.autoBrightness = !brightnessToggle.autoBrightness;
			if (brightnessToggle.isAutoBrightness())
			{
				listener.onAutoBrightnessEnabled();
			}
			else
			{
				listener.onAutoBrightnessDisabled();
			}
		}
	}

	/**
	 * Locking dims the four transport buttons to half alpha, disables them, and puts the lock icon
	 * in the mic slot. Unlocking restores full alpha and the mic, and also hides the eye.
	 */
	public void setLocked(final boolean locked)
	{
		this.locked = locked;

		if (locked)
		{
			buttonPrev.setAlpha(0.5f);
			buttonPrev.setEnabled(false);
			buttonNext.setAlpha(0.5f);
			buttonNext.setEnabled(false);
			buttonPlay.setAlpha(0.5f);
			buttonPlay.setEnabled(false);
			buttonPause.setAlpha(0.5f);
			buttonPause.setEnabled(false);
			buttonMic.setVisibility(GONE);
			buttonEye.setVisibility(GONE);
			buttonLock.setVisibility(VISIBLE);
		}
		else
		{
			buttonPrev.setAlpha(1);
			buttonPrev.setEnabled(true);
			buttonNext.setAlpha(1);
			buttonNext.setEnabled(true);
			buttonPlay.setAlpha(1);
			buttonPlay.setEnabled(true);
			buttonPause.setAlpha(1);
			buttonPause.setEnabled(true);
			buttonMic.setVisibility(VISIBLE);
			buttonEye.setVisibility(GONE);
			buttonLock.setVisibility(GONE);
		}
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * Swaps only the two buttons' visibility. The collapsed flag is left as it is, so setCollapsed
	 * must be called separately.
	 */
	public void showCollapseButton()
	{
		buttonCollapse.setVisibility(VISIBLE);
		buttonExpand.setVisibility(GONE);
	}

	public void showExpandButton()
	{
		buttonExpand.setVisibility(VISIBLE);
		buttonCollapse.setVisibility(GONE);
	}

	/**
	 * Getters expose the child views so the owner can attach click handlers and write text. This
	 * class keeps no other reference to those handlers.
	 */
	public View getButtonCancel()
	{
		return buttonCancel;
	}

	public View getButtonCollapse()
	{
		return buttonCollapse;
	}

	public View getButtonExpand()
	{
		return buttonExpand;
	}

	public View getButtonEye()
	{
		return buttonEye;
	}

	public View getButtonLock()
	{
		return buttonLock;
	}

	public View getButtonMic()
	{
		return buttonMic;
	}

	public View getButtonNext()
	{
		return buttonNext;
	}

	public View getButtonPause()
	{
		return buttonPause;
	}

	public View getButtonPlay()
	{
		return buttonPlay;
	}

	public View getButtonPrev()
	{
		return buttonPrev;
	}

	public ListeningIndicator getListeningIndicator()
	{
		return listeningIndicator;
	}

	public TextView getTextViewVideoChannelTitle()
	{
		return videoChannelTitle;
	}

	public TextView getTextViewVideoTitle()
	{
		return videoTitle;
	}

	public TextView getVoiceSearchQuery()
	{
		return voiceSearchQuery;
	}

	public TextView getVoiceSearchState()
	{
		return voiceSearchState;
	}

	public WebPlayerView getWebPlayerView()
	{
		return webPlayerView;
	}

	/**
	 * Puts the eye icon in the mic slot and shows the tooltip and arrow for 3000 ms. The eye stays
	 * visible after the tooltip hides, until showMicButton, setLocked or setCollapsed changes the
	 * slot.
	 */
	public void showRemoveAdsTooltip()
	{
		buttonMic.setVisibility(GONE);
		buttonEye.setVisibility(VISIBLE);
		removeAdsTooltip.setVisibility(VISIBLE);
		tooltipArrow.setVisibility(VISIBLE);

		// Each call creates a new Timer, whose task runs on that timer's own background thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// One task each, so the timer's thread ends with it.
				timer.cancel();
				// View changes are posted to the tooltip's UI thread because the timer task does
				// not run there.
				removeAdsTooltip.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeAdsTooltip.setVisibility(GONE);
						tooltipArrow.setVisibility(GONE);
					}
				});
			}
		}, 3000);
	}

	public void showPauseButton()
	{
		buttonPlay.setVisibility(GONE);
		buttonPause.setVisibility(VISIBLE);
	}

	public void showPlayButton()
	{
		buttonPlay.setVisibility(VISIBLE);
		buttonPause.setVisibility(GONE);
	}

	/**
	 * Both layers fill the same bounds, so only one is visible at a time.
	 */
	public void showVoiceSearchLayer()
	{
		voiceSearchLayer.setVisibility(VISIBLE);
		playerLayer.setVisibility(GONE);
	}

	public void showPlayerLayer()
	{
		playerLayer.setVisibility(VISIBLE);
		voiceSearchLayer.setVisibility(GONE);
	}

	/**
	 * State text and query text are centred in the same spot by onLayout, so each show method
	 * hides the other one.
	 */
	public void showVoiceSearchQuery(final String query)
	{
		voiceSearchState.setVisibility(GONE);
		voiceSearchQuery.setVisibility(VISIBLE);
		voiceSearchQuery.setText(query);
	}

	/**
	 * The state is a string resource id, passed to setText(int).
	 */
	public void showVoiceSearchState(final int state)
	{
		voiceSearchState.setVisibility(VISIBLE);
		voiceSearchQuery.setVisibility(GONE);
		voiceSearchState.setText(state);
	}

	public void showMicButton()
	{
		buttonMic.setVisibility(VISIBLE);
		buttonEye.setVisibility(GONE);
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		// Both layers fill this view minus edgePadding on each side. Children below are placed in
		// layer coordinates, which start edgePadding to the right of this view's left edge.
		voiceSearchLayer.layout(edgePadding, 0, r - l - edgePadding, b - t);
		playerLayer.layout(edgePadding, 0, r - l - edgePadding, b - t);

		// The player frame is fixed at 140 by 78 dp and sits padding in from the layer's top left.
		// At density 2 that is 280 by 156 pixels placed at (16, 16).
		final int playerViewStartX = padding;
		final int playerViewWidth = (int)(140 * density);
		final int playerViewHeight = (int)(78 * density);

		int wSpec = MeasureSpec.makeMeasureSpec(playerViewWidth, MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(playerViewHeight, MeasureSpec.EXACTLY);
		playerFrame.measure(wSpec, hSpec);
		playerFrame.layout(playerViewStartX, playerViewStartX, playerViewStartX + playerFrame.getMeasuredWidth(), playerViewStartX + playerFrame.getMeasuredHeight());

		// The text and button column starts after the frame plus the gap. At density 2 that is 16
		// + 280 + 30 = 326.
		final int viewStartX = playerViewStartX + playerViewWidth + gap;
		final int viewWidth = r - l - viewStartX;
		wSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST);
		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		appName.measure(wSpec, hSpec);
		// The app name sits padding/2 below the top, at its natural width limited to the space
		// remaining.
		appName.layout(viewStartX, padding / 2, viewStartX + appName.getMeasuredWidth(), padding / 2 + appName.getMeasuredHeight());

		hSpec = MeasureSpec.makeMeasureSpec(b - t - appName.getMeasuredHeight(), MeasureSpec.AT_MOST);
		// A width spec of 0 means UNSPECIFIED, so the title is measured at its natural width. It
		// is then laid out to reach the right edge minus padding, one line tall, 9 raw pixels
		// below the app name.
		videoTitle.measure(0, hSpec);
		videoTitle.layout(viewStartX, appName.getMeasuredHeight() + 9, r - padding - getPaddingRight(), appName.getMeasuredHeight() + 9 + videoTitle.getMeasuredHeight());

		// The channel title sits directly below the title's bottom edge and reaches the same right
		// edge.
		hSpec = MeasureSpec.makeMeasureSpec(b - videoTitle.getBottom(), MeasureSpec.AT_MOST);
		videoChannelTitle.measure(0, hSpec);
		videoChannelTitle.layout(viewStartX, videoTitle.getBottom(), r - padding - getPaddingRight(), videoTitle.getBottom() + videoChannelTitle.getMeasuredHeight());

		// Buttons line up in the same column as the text, with their bottoms aligned to the player
		// frame's bottom. At density 2 the bottom is 16 + 156 = 172, and the space between buttons
		// is 48.
		final int buttonsStartX = playerViewStartX + playerViewWidth + gap;
		final int buttonsBottom = playerViewStartX + playerViewHeight;
		final int space = 3 * padding;

		int viewStart = buttonsStartX;

		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		wSpec = MeasureSpec.makeMeasureSpec(r - l - viewStart, MeasureSpec.AT_MOST);
		buttonPrev.measure(wSpec, hSpec);
		buttonPrev.layout(viewStart, buttonsBottom - buttonPrev.getMeasuredHeight(), viewStart + buttonPrev.getMeasuredWidth(), buttonsBottom);

		// Prev gets 6 extra raw pixels of spacing before play.
		viewStart += space + buttonPrev.getMeasuredWidth() + 6;

		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		wSpec = MeasureSpec.makeMeasureSpec(r - viewStart, MeasureSpec.AT_MOST);
		buttonPlay.measure(wSpec, hSpec);
		buttonPlay.layout(viewStart, buttonsBottom - buttonPlay.getMeasuredHeight(), viewStart + buttonPlay.getMeasuredWidth(), buttonsBottom);

		// the pause button shares the play button's bounds
		buttonPause.layout(viewStart, buttonsBottom - buttonPlay.getMeasuredHeight(), viewStart + buttonPlay.getMeasuredWidth(), buttonsBottom);

		// Pause was not measured, so the advance uses play's width.
		viewStart += space + buttonPlay.getMeasuredWidth();

		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		wSpec = MeasureSpec.makeMeasureSpec(r - viewStart, MeasureSpec.AT_MOST);
		buttonNext.measure(wSpec, hSpec);
		buttonNext.layout(viewStart, buttonsBottom - buttonNext.getMeasuredHeight(), viewStart + buttonNext.getMeasuredWidth(), buttonsBottom);

		viewStart += space + buttonNext.getMeasuredWidth();

		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		wSpec = MeasureSpec.makeMeasureSpec(r - viewStart, MeasureSpec.AT_MOST);
		buttonMic.measure(wSpec, hSpec);
		buttonMic.layout(viewStart, buttonsBottom - buttonMic.getMeasuredHeight(), viewStart + buttonMic.getMeasuredWidth(), buttonsBottom);
		// the eye and lock buttons share the mic button's bounds
		buttonEye.layout(viewStart, buttonsBottom - buttonMic.getMeasuredHeight(), viewStart + buttonMic.getMeasuredWidth(), buttonsBottom);
		buttonLock.layout(viewStart, buttonsBottom - buttonMic.getMeasuredHeight(), viewStart + buttonMic.getMeasuredWidth(), buttonsBottom);

		// The listening indicator is 104dp wide and centred horizontally, with its height taken
		// from its own measurement. At density 2 in a 600-pixel-wide view it spans from 196 to
		// 404.
		final int listeningIndicatorWidth = (int)(104 * density);
		final int listeningIndicatorStartX = (r - l) / 2 - listeningIndicatorWidth / 2;
		final int listeningIndicatorStartY = padding;
		wSpec = MeasureSpec.makeMeasureSpec(listeningIndicatorWidth, MeasureSpec.EXACTLY);
		hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		listeningIndicator.measure(wSpec, hSpec);
		listeningIndicator.layout(listeningIndicatorStartX, listeningIndicatorStartY, listeningIndicatorStartX + listeningIndicator.getMeasuredWidth(), listeningIndicatorStartY + listeningIndicator.getMeasuredHeight());

		final int voiceSearchTextsWidth = r - l;
		// Both voice texts may use the full width. Their height is limited to what remains under
		// the indicator, less twice padding.
		final int voiceSearchTextsHeight = b - t - listeningIndicator.getMeasuredHeight() - padding * 2;

		wSpec = MeasureSpec.makeMeasureSpec(voiceSearchTextsWidth, MeasureSpec.AT_MOST);
		hSpec = MeasureSpec.makeMeasureSpec(voiceSearchTextsHeight, MeasureSpec.AT_MOST);
		voiceSearchState.measure(wSpec, hSpec);
		voiceSearchQuery.measure(wSpec, hSpec);

		final int voiceSearchStateStartX = (r - l) / 2 - voiceSearchState.getMeasuredWidth() / 2;
		// Each text is centred vertically in the area below the indicator, less one padding. Both
		// use the same formula, so state and query overlap and rely on only one being visible.
		final int voiceSearchStateStartY = listeningIndicator.getMeasuredHeight() + (b - t - padding - listeningIndicator.getMeasuredHeight()) / 2 - voiceSearchState.getMeasuredHeight() / 2;
		final int voiceSearchQueryStartX = (r - l) / 2 - voiceSearchQuery.getMeasuredWidth() / 2;
		final int voiceSearchQueryStartY = listeningIndicator.getMeasuredHeight() + (b - t - padding - listeningIndicator.getMeasuredHeight()) / 2 - voiceSearchQuery.getMeasuredHeight() / 2;
		voiceSearchState.layout(voiceSearchStateStartX, voiceSearchStateStartY, voiceSearchStateStartX + voiceSearchState.getMeasuredWidth(), voiceSearchStateStartY + voiceSearchState.getMeasuredHeight());
		voiceSearchQuery.layout(voiceSearchQueryStartX, voiceSearchQueryStartY, voiceSearchQueryStartX + voiceSearchQuery.getMeasuredWidth(), voiceSearchQueryStartY + voiceSearchQuery.getMeasuredHeight());

		wSpec = MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.AT_MOST);
		hSpec = MeasureSpec.makeMeasureSpec(b - t + voiceSearchStateStartY, MeasureSpec.AT_MOST);
		buttonCancel.measure(wSpec, hSpec);
		// Cancel sits in the top right corner, 2*padding from the right and top edges. The
		// right-edge expression reduces to r - l - 2*padding.
		buttonCancel.layout(r - l - padding * 2 - buttonCancel.getMeasuredWidth(), padding * 2, r - l - padding * 2 - buttonCancel.getMeasuredWidth() + buttonCancel.getMeasuredWidth(), padding * 2 + buttonCancel.getMeasuredHeight());

		// Placed only when visible and loaded, using the size measured in onMeasure. It is centred
		// horizontally and placed 2*padding below the player frame's height.
		if (adView.getVisibility() == View.VISIBLE && adLoaded)
		{
			final int adViewStartX = ((r - l - getPaddingLeft() - getPaddingRight()) / 2) - (adView.getMeasuredWidth() / 2);
			final int adViewStartY = playerViewHeight + padding + padding;
			adView.layout(adViewStartX, adViewStartY, adViewStartX + adView.getMeasuredWidth(), adViewStartY + adView.getMeasuredHeight());
		}

		// Here viewStart is the mic slot's left edge, so the arrow is centred over the mic and
		// sits 10 raw pixels above its top.
		final int tooltipArrowX = buttonMic.getMeasuredWidth() / 2 + viewStart - tooltipArrow.getMeasuredWidth() / 2;
		final int tooltipArrowY = buttonMic.getTop() - tooltipArrow.getMeasuredHeight() - 10;
		tooltipArrow.layout(tooltipArrowX, tooltipArrowY, tooltipArrowX + tooltipArrow.getMeasuredWidth(), tooltipArrowY + tooltipArrow.getMeasuredHeight());

		// The tooltip's right edge extends padding past the mic's right edge, and its bottom rests
		// on the arrow's top.
		final int removeAdsTooltipRight = buttonMic.getRight() + padding;
		final int removeAdsTooltipLeft = removeAdsTooltipRight - removeAdsTooltip.getMeasuredWidth();
		final int removeAdsTooltipBottom = tooltipArrow.getTop();
		final int removeAdsTooltipTop = removeAdsTooltipBottom - removeAdsTooltip.getMeasuredHeight();
		removeAdsTooltip.layout(removeAdsTooltipLeft, removeAdsTooltipTop, removeAdsTooltipRight, removeAdsTooltipBottom);

		hSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.AT_MOST);
		wSpec = MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.AT_MOST);
		buttonCollapse.measure(wSpec, hSpec);
		buttonExpand.measure(wSpec, hSpec);
		// Collapse and expand share bounds at the top. When collapsed they sit right after the
		// player frame; otherwise they sit just right of the app name text.
		final int buttonCollapseStartX = collapsed ? playerViewStartX + playerFrame.getMeasuredWidth() : appName.getRight();
		final int buttonCollapseStartY = 0;
		final int buttonCollapseWidth = buttonCollapse.getMeasuredWidth();
		final int buttonCollapseHeight = buttonCollapse.getMeasuredHeight();
		buttonCollapse.layout(buttonCollapseStartX, buttonCollapseStartY, buttonCollapseStartX + buttonCollapseWidth, buttonCollapseStartY + buttonCollapseHeight);
		buttonExpand.layout(buttonCollapseStartX, buttonCollapseStartY, buttonCollapseStartX + buttonCollapseWidth, buttonCollapseStartY + buttonCollapseHeight);

		// Centred horizontally over the mic slot, padding/2 below the top, using the size measured
		// in onMeasure.
		final int brightnessToggleStartX = buttonMic.getLeft() + buttonMic.getMeasuredWidth() / 2 - brightnessToggle.getMeasuredWidth() / 2;
		final int brightnessToggleStartY = padding / 2;
		brightnessToggle.layout(brightnessToggleStartX, brightnessToggleStartY, brightnessToggleStartX + brightnessToggle.getMeasuredWidth(), brightnessToggleStartY + brightnessToggle.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Default size is 300dp wide by the frame height plus 2*padding. At density 2 that is 600
		// by 188 pixels, and UNSPECIFIED specs keep these defaults.
		final int playerMaxHeight = (int)(78 * density); // for 16:9
		int widthSize = (int)(300 * density);
		int heightSize = playerMaxHeight + padding + padding;

		final int playerViewWidth = (int)(140 * density);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthMeasured = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightMeasured = MeasureSpec.getSize(heightMeasureSpec);

		switch (widthMode)
		{
			case MeasureSpec.EXACTLY:
				widthSize = widthMeasured;
				break;
			case MeasureSpec.AT_MOST:
				// Collapsed under AT_MOST, the width shrinks to the frame plus five paddings,
				// which is 280 + 80 = 360 at density 2. Expanded, it takes all the width offered.
				widthSize = collapsed ? padding + playerViewWidth + padding + padding + padding + padding : widthMeasured;
				break;
			case MeasureSpec.UNSPECIFIED:
				break;
		}

		switch (heightMode)
		{
			case MeasureSpec.EXACTLY:
				heightSize = heightMeasured;
				break;
			case MeasureSpec.AT_MOST:
				// Height grows to hold the banner only when all four hold: banner requested, not
				// collapsed, player layer visible and ad loaded. It then adds the ad's measured
				// height plus one padding.
				if (bannerVisible && !collapsed && playerLayer.getVisibility() == VISIBLE && adLoaded)
				{
					final int adViewMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasured - padding - padding, MeasureSpec.AT_MOST);
					adView.measure(adViewMeasureSpec, heightMeasureSpec);
					heightSize += adView.getMeasuredHeight() + padding;
				}
				break;
			case MeasureSpec.UNSPECIFIED:
				break;
		}

		// The ad is measured on every pass, limited to the offered width minus this view's padding
		// and 2*padding. onLayout centres it using this width.
		final int adViewWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasured - getPaddingLeft() - getPaddingRight() - padding - padding, MeasureSpec.AT_MOST);
		final int adViewHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		adView.measure(adViewWidthSpec, adViewHeightSpec);

		// While the tooltip is hidden, onLayout still positions the tooltip and arrow from their
		// last measurement.
		if (removeAdsTooltip.getVisibility() == VISIBLE)
		{
			final int removeAdsTooltipSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			removeAdsTooltip.measure(removeAdsTooltipSpec, removeAdsTooltipSpec);
			tooltipArrow.measure(removeAdsTooltipSpec, removeAdsTooltipSpec);
		}

		final int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// The brightness toggle is measured at its natural size on every pass, even while GONE,
		// because onLayout reads its size.
		brightnessToggle.measure(spec, spec);

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Applies an id only while the ad view has none. The constructor already sets one from
	 * resources.
	 */
	public void setAdUnitId(final String adUnitId)
	{
		if (adView.getAdUnitId() == null)
		{
			adView.setAdUnitId(adUnitId);
		}
	}

	public void setBannerVisible(final boolean bannerVisible)
	{
		// The request is stored before the id check, so it remains true even when the ad view is
		// left hidden for lack of an ad unit id.
		this.bannerVisible = bannerVisible;

		if (bannerVisible)
		{
			if (adView.getAdUnitId() == null)
			{
				return;
			}

			adView.setVisibility(VISIBLE);
		}
		else
		{
			adView.setVisibility(GONE);
		}
	}

	/**
	 * Collapsing hides the titles, transport buttons and mic, but leaves eye, lock and the
	 * collapse buttons as they are. Expanding picks play or pause from the web player's
	 * play-when-ready state.
	 */
	public void setCollapsed(final boolean collapsed)
	{
		this.collapsed = collapsed;

		if (collapsed)
		{
			appName.setVisibility(GONE);
			videoTitle.setVisibility(GONE);
			videoChannelTitle.setVisibility(GONE);
			buttonPrev.setVisibility(GONE);
			buttonPlay.setVisibility(GONE);
			buttonPause.setVisibility(GONE);
			buttonNext.setVisibility(GONE);
			buttonMic.setVisibility(GONE);
		}
		else
		{
			appName.setVisibility(VISIBLE);
			videoTitle.setVisibility(VISIBLE);
			videoChannelTitle.setVisibility(VISIBLE);
			buttonPrev.setVisibility(VISIBLE);

			if (webPlayerView.isPlayWhenReady())
			{
				buttonPlay.setVisibility(GONE);
				buttonPause.setVisibility(VISIBLE);
			}
			else
			{
				buttonPlay.setVisibility(VISIBLE);
				buttonPause.setVisibility(GONE);
			}

			buttonNext.setVisibility(VISIBLE);

			// A locked panel gets the lock icon back in the mic slot instead of the mic.
			if (locked)
			{
				buttonMic.setVisibility(GONE);
				buttonLock.setVisibility(VISIBLE);
			}
			else
			{
				buttonLock.setVisibility(GONE);

				// While the eye is showing after the tooltip, the mic stays hidden. The early
				// return leaves the slot to showMicButton.
				if (buttonEye.getVisibility() == VISIBLE)
				{
					return;
				}

				buttonMic.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * When collapsible, shows the one button that matches the current collapsed state. Otherwise
	 * both buttons are hidden.
	 */
	public void setCollapsible(final boolean collapsible)
	{
		if (collapsible)
		{
			if (!collapsed)
			{
				buttonExpand.setVisibility(GONE);
				buttonCollapse.setVisibility(VISIBLE);
			}
			else
			{
				buttonExpand.setVisibility(VISIBLE);
				buttonCollapse.setVisibility(GONE);
			}
		}
		else
		{
			buttonExpand.setVisibility(GONE);
			buttonCollapse.setVisibility(GONE);
		}
	}
}
