/*
 * Lays a transparent control layer over video playback: a top row with the countdown and close
 * button, a weighted tappable middle, and a bottom row where the replay button and the sound
 * toggle share the bottom-start corner. showEndCard and hideEndCard switch between the two sets of
 * controls, so the replay button and the sound toggle are never visible together. An optional link
 * text sits at the bottom right, created on demand by setLinkText and shown only while the end
 * card is up.
 */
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
 * Overlay for video playback. Close and replay show only with the end card (showEndCard); the
 * countdown and sound toggle show while playing (hideEndCard).
 */
public class VideoControlOverlay extends ControlPanelView {

	private FrameLayout controlContainer;
	private FrameLayout soundContainer;
	private ImageView closeButton;
	private TextView linkText;
	/**
	 * Tagged clickable_area and never retagged here, unlike the install overlay.
	 */
	private FrameLayout clickableArea;

	public VideoControlOverlay(@NonNull Context context) {
		super(context);
	}

	@Override
	public void reset() {
		// Adds nothing to the base reset, because this overlay owns no web panel.
		super.reset();
	}

	@Override
	protected void initialize(@NonNull Context context) {
		// One child receives a whole multi-touch gesture, and no child can take focus.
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

		clickableArea = new FrameLayout(context);
		bindClickTag(clickableArea, "clickable_area", true);
		clickableArea.setBackgroundColor(Color.TRANSPARENT);
		clickableArea.setVisibility(View.VISIBLE);
		LinearLayout.LayoutParams runParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
		// A height of 0 with weight 1 makes the tappable area fill whatever height the top and
		// bottom rows leave free.
		runParams.weight = 1.0f;
		outerLine.addView(clickableArea, runParams);

		controlContainer = new FrameLayout(context);
		controlContainer.setBackgroundColor(Color.TRANSPARENT);
		outerLine.addView(controlContainer, contentParams);

		// All sizes are in dp; at density 3.0, for example, icons are 105 px, margins 15 px and
		// the countdown circle 90 px. textPadding is always 0.
		float scale = getResources().getDisplayMetrics().density;
		int iconSize = (int) (35 * scale);
		int iconMargin = (int) Math.floor(5 * scale);
		int textSize = (int) (30 * scale);
		int textPadding = (int) Math.floor(0 * scale);
		int textMargin = (int) Math.floor(5 * scale);

		closeButton = new ImageView(context);
		bindClickTag(closeButton, "close_button", false);
		layoutView(closeButton, Gravity.TOP | Gravity.END, iconSize, iconMargin, iconMargin);
		closeButton.setVisibility(View.INVISIBLE);
		topArea.addView(closeButton);
		loadImage(closeButton, "adgp_vamp_close.png");

		replayButton = new ImageView(context);
		// Uses the same bottom-start corner as the sound container; the two never show at once,
		// because showEndCard and hideEndCard set them opposite ways.
		layoutView(replayButton, Gravity.BOTTOM | Gravity.START, iconSize, iconMargin, iconMargin);
		replayButton.setVisibility(View.INVISIBLE);
		controlContainer.addView(replayButton);
		loadImage(replayButton, "adgp_vamp_replay.png");

		soundContainer = new FrameLayout(context);
		soundContainer.setBackgroundColor(Color.TRANSPARENT);
		// Hidden along with the countdown until hideEndCard starts the playback view.
		soundContainer.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		soundParams.gravity = Gravity.BOTTOM | Gravity.START;
		soundContainer.setLayoutParams(soundParams);
		controlContainer.addView(soundContainer, soundParams);

		// unmuteButton shows the sound-off image and muteButton the sound-on image; the pair toggles
		// sound.
		unmuteButton = new ImageView(context);
		layoutView(unmuteButton, Gravity.CENTER, iconSize, iconMargin, iconMargin);
		unmuteButton.setVisibility(View.INVISIBLE);
		soundContainer.addView(unmuteButton);
		loadImage(unmuteButton, "adgp_vamp_soundoff.png");

		muteButton = new ImageView(context);
		layoutView(muteButton, Gravity.CENTER, iconSize, iconMargin, iconMargin);
		muteButton.setVisibility(View.INVISIBLE);
		soundContainer.addView(muteButton);
		loadImage(muteButton, "adgp_vamp_soundon.png");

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
		textParams.gravity = Gravity.TOP | Gravity.LEFT;
		textParams.setMargins(textMargin, textMargin, textMargin, textMargin);
		topArea.addView(countDownText, textParams);
	}

	/**
	 * The visibility set here is the mirror of hideEndCard; keep the two in step when adding controls.
	 */
	@Override
	public void showEndCard() {
		countDownText.setVisibility(INVISIBLE);
		soundContainer.setVisibility(INVISIBLE);
		closeButton.setVisibility(VISIBLE);
		replayButton.setVisibility(VISIBLE);
		if (linkText != null) {
			linkText.setVisibility(VISIBLE);
		}
	}

	@Override
	public void hideEndCard() {
		// Playback state: the countdown and sound toggle show, and every end-card control hides.
		countDownText.setVisibility(VISIBLE);
		soundContainer.setVisibility(VISIBLE);
		closeButton.setVisibility(INVISIBLE);
		replayButton.setVisibility(INVISIBLE);
		if (linkText != null) {
			linkText.setVisibility(INVISIBLE);
		}
	}

	@Override
	public void setLinkText(String linkText) {
		// The link view is created once and reused for later texts. A null or empty text removes
		// it and clears the field, so the next non-empty text creates a new one.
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
