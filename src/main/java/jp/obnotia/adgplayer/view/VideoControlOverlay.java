package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obnotia.adgplayer.cache.ViewUtils;

/**
 * Overlay for video playback. Close and replay show only while stopped (onStart); the countdown
 * and sound toggle show while playing (onStop).
 */
public class VideoControlOverlay extends ControlPanelView {

	private FrameLayout controlContainer;
	private FrameLayout soundContainer;
	private ImageView closeButton2;
	private TextView linkText;
	private FrameLayout clickableArea;

	public VideoControlOverlay(@NonNull Context context) {
		super(context);
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	protected void initialize(@NonNull Context context) {
		// Split touches are disabled so two controls can't be pressed at once. Descendant focus is
		// blocked so the overlay never takes focus from the player.
		setMotionEventSplittingEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		outerParams.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout outerLine = new LinearLayout(context);
		outerLine.setOrientation(LinearLayout.VERTICAL);
		addView(outerLine, outerParams);

		FrameLayout topArea = new FrameLayout(context);
		topArea.setBackgroundColor(Color.TRANSPARENT);
		outerLine.addView(topArea, contentParams);

		// Transparent filler that takes all height between the top and bottom rows (weight 1 with
		// height 0), so taps on the video body go to the "clickable_area" action.
		clickableArea = new FrameLayout(context);
		bindClickTag(clickableArea, "clickable_area", true);
		clickableArea.setBackgroundColor(Color.TRANSPARENT);
		clickableArea.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams runParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		runParams.weight = 1.0f;
		outerLine.addView(clickableArea, runParams);

		controlContainer = new FrameLayout(context);
		controlContainer.setBackgroundColor(Color.TRANSPARENT);
		outerLine.addView(controlContainer, contentParams);

		// Sizes are in dp converted to pixels. For example, at density 2.0 the icons are 70 px,
		// the margins 10 px and the countdown circle 60 px across.
		float scale = getResources().getDisplayMetrics().density;
		int iconSize = (int) (35 * scale);
		int iconMargin = (int) Math.floor(5 * scale);
		int textSize = (int) (30 * scale);
		// This padding always works out to 0 whatever the density.
		int textPadding = (int) Math.floor(0 * scale);
		int textMargin = (int) Math.floor(5 * scale);

		closeButton2 = new ImageView(context);
		bindClickTag(closeButton2, "close_button", false);
		layoutView(closeButton2, Gravity.TOP | Gravity.END, iconSize, iconMargin, iconMargin);
		closeButton2.setVisibility(View.INVISIBLE);
		topArea.addView(closeButton2);
		loadImage(closeButton2, "adgp_vamp_close.png");

		// fullScreenButton shows the replay image here, so in this overlay it works as the replay
		// control.
		fullScreenButton = new ImageView(context);
		layoutView(fullScreenButton, Gravity.BOTTOM | Gravity.START, iconSize, iconMargin, iconMargin);
		fullScreenButton.setVisibility(View.INVISIBLE);
		controlContainer.addView(fullScreenButton);
		loadImage(fullScreenButton, "adgp_vamp_replay.png");

		soundContainer = new FrameLayout(context);
		soundContainer.setBackgroundColor(Color.TRANSPARENT);
		soundContainer.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		soundParams.gravity = Gravity.BOTTOM | Gravity.START;
		soundContainer.setLayoutParams(soundParams);
		controlContainer.addView(soundContainer, soundParams);

		// playButton shows the sound-off image and pauseButton the sound-on image; in this overlay
		// the pair toggles sound.
		playButton = new ImageView(context);
		layoutView(playButton, Gravity.CENTER, iconSize, iconMargin, iconMargin);
		playButton.setVisibility(View.INVISIBLE);
		soundContainer.addView(playButton);
		loadImage(playButton, "adgp_vamp_soundoff.png");

		pauseButton = new ImageView(context);
		layoutView(pauseButton, Gravity.CENTER, iconSize, iconMargin, iconMargin);
		pauseButton.setVisibility(View.INVISIBLE);
		soundContainer.addView(pauseButton);
		loadImage(pauseButton, "adgp_vamp_soundon.png");

		countDownText = new TextView(context);
		countDownText.setTextColor(Color.WHITE);
		countDownText.setTextSize(14);
		countDownText.setPadding(textPadding, textPadding, textPadding, textPadding);
		countDownText.setGravity(Gravity.CENTER);
		countDownText.setVisibility(View.INVISIBLE);
		GradientDrawable textDrawable = new GradientDrawable();
		textDrawable.setShape(GradientDrawable.OVAL);
		textDrawable.setColor(Color.argb(128, 0, 0, 0));
		textDrawable.setStroke(1, Color.WHITE);
		countDownText.setBackgroundDrawable(textDrawable);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(textSize, textSize);
		// The countdown is pinned to the top-left, the opposite corner from the close button at
		// top-end.
		textParams.gravity = Gravity.TOP | Gravity.LEFT;
		textParams.setMargins(textMargin, textMargin, textMargin, textMargin);
		topArea.addView(countDownText, textParams);
	}

	/**
	 * The visibility set here is the mirror of onStop; keep the two in step when adding controls.
	 */
	@Override
	public void onStart() {
		countDownText.setVisibility(INVISIBLE);
		soundContainer.setVisibility(INVISIBLE);
		closeButton2.setVisibility(VISIBLE);
		fullScreenButton.setVisibility(VISIBLE);
		if (linkText != null) {
			linkText.setVisibility(VISIBLE);
		}
	}

	@Override
	public void onStop() {
		countDownText.setVisibility(VISIBLE);
		soundContainer.setVisibility(VISIBLE);
		closeButton2.setVisibility(INVISIBLE);
		fullScreenButton.setVisibility(INVISIBLE);
		if (linkText != null) {
			linkText.setVisibility(INVISIBLE);
		}
	}

	@Override
	public void setLinkText(String linkText) {
		// Non-empty text creates the label once and reuses it. Null or empty text removes it, so a
		// later call creates it again.
		if (linkText != null && linkText.length() > 0) {
			if (this.linkText == null) {
				this.linkText = createTextView(
						Gravity.BOTTOM | Gravity.RIGHT, linkText, controlContainer, 5, 5);
				bindClickTag(this.linkText, "clickable_text", true);
			}
			this.linkText.setText(linkText);
		} else if (this.linkText != null) {
			ViewUtils.removeFromParent(this.linkText);
			this.linkText = null;
		}
	}

}
