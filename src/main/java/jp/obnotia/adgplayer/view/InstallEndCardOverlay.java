/*
 * Lays a transparent control layer over playback: a top row with the countdown and close button, a
 * weighted tappable middle, and a bottom row with the sound toggle plus a link text or an install
 * button. loadAd turns the ad URL into parameters, swaps any earlier web panel for a hidden new
 * one when the URL opens in a web view, and adds the install button only when both of its texts
 * are present. showEndCard and hideEndCard trade the playback controls for the end-card controls
 * and back. The autoInstall flag picks the button text and lets showEndCard fire the install
 * action by itself.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.obnotia.adgplayer.cache.AdgLog;
import jp.obnotia.adgplayer.cache.TextUtils;
import jp.obnotia.adgplayer.cache.UrlHandler;
import jp.obnotia.adgplayer.cache.ViewUtils;

public class InstallEndCardOverlay extends ControlPanelView {

	private FrameLayout controlContainer;
	private ImageView closeButton;
	private FrameLayout soundContainer;
	private TextView linkText;
	private FrameLayout clickableArea;
	private TextView installButton;

	/**
	 * Null unless the last loadAd resolved to WEBVIEW; canGoBack, goBack and the show_endcard
	 * dispatch all depend on it.
	 */
	private WebViewPanel webPanel;

	private String installText;
	private String altInstallText;

	/**
	 * Chooses which of the two install texts the button shows and whether showEndCard fires the
	 * install action by itself; loadAd and setIsAutoInstall overwrite it and toggleInstallText
	 * flips it.
	 */
	private boolean autoInstall;

	/**
	 * Scales the corner radius by the screen's shorter side over 480 px; for example, a 1080 px
	 * side gives rate 2.25 and a radius of 2.25 * 15 / 2 = 16.875 px. A true success gives a white
	 * fill with black text, and false gives a half-transparent black fill with white text.
	 * toggleInstallText is the only caller here.
	 */
	private void styleButton(TextView button, boolean success) {
		ViewUtils.setBackground(button, null);
		float rate = 1;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		// A shorter side of 200 px or less keeps rate 1, which gives a fixed 7.5 px radius.
		if (screenSize > 200) {
			rate = screenSize / 480.0f;
		}
		GradientDrawable backDrawable = new GradientDrawable();
		if (success) {
			backDrawable.setShape(GradientDrawable.RECTANGLE);
			backDrawable.setColor(Color.WHITE);
			backDrawable.setStroke(1, Color.WHITE);
			backDrawable.setCornerRadius(rate * 15.0f / 2.0f);
			button.setTextColor(Color.BLACK);
		} else {
			backDrawable.setShape(GradientDrawable.RECTANGLE);
			backDrawable.setColor(Color.argb(128, 0, 0, 0));
			backDrawable.setStroke(1, Color.WHITE);
			backDrawable.setCornerRadius(rate * 15.0f / 2.0f);
			button.setTextColor(Color.WHITE);
		}
		ViewUtils.setBackground(button, backDrawable);
	}

	public InstallEndCardOverlay(@NonNull Context context) {
		super(context);
	}

	@Override
	public void reset() {
		if (closeButton != null) {
			closeButton = null;
		}

		// Destroys the web view and detaches the panel, so the next loadAd starts without one.
		releaseWebPanel();
		super.reset();
	}

	/**
	 * Releasing the panel also takes it out of the layout.
	 */
	private void releaseWebPanel() {
		if (webPanel != null) {
			webPanel.release();
			webPanel = null;
		}
	}

	@Override
	protected void initialize(@NonNull final Context context) {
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

		// A vertical column of three rows: the top row and bottom row wrap their content, and the
		// middle row takes the rest.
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

		// All sizes are in dp; at density 2.0, for example, icons are 70 px, margins 10 px and the
		// countdown circle 60 px. textPadding is always 0.
		float scale = getResources().getDisplayMetrics().density;
		int iconSize = (int) (35 * scale);
		int iconMargin = (int) Math.floor(5 * scale);
		int textSize = (int) (30 * scale);
		int textPadding = (int) Math.floor(0 * scale);
		int textMargin = (int) Math.floor(5 * scale);

		closeButton = new ImageView(context);
		bindClickTag(closeButton, "close_button", false);
		layoutView(closeButton, Gravity.TOP | Gravity.END, iconSize, iconMargin, iconMargin);
		// Stays hidden until showEndCard.
		closeButton.setVisibility(View.INVISIBLE);
		topArea.addView(closeButton);
		loadImage(closeButton, "adgp_vamp_close.png");

		soundContainer = new FrameLayout(context);
		soundContainer.setBackgroundColor(Color.TRANSPARENT);
		// The sound toggle and countdown start hidden, and hideEndCard shows them for playback.
		soundContainer.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		soundParams.gravity = Gravity.BOTTOM | Gravity.START;
		soundContainer.setLayoutParams(soundParams);
		controlContainer.addView(soundContainer, soundParams);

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
		ViewUtils.setBackground(countDownText, textDrawable);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(textSize, textSize);
		textParams.gravity = Gravity.TOP | Gravity.LEFT;
		textParams.setMargins(textMargin, textMargin, textMargin, textMargin);
		topArea.addView(countDownText, textParams);
	}

	public void loadAd(final String url, final boolean autoInstall) {
		this.autoInstall = autoInstall;
		final Context context = getContext();
		HashMap<String, String> params = UrlHandler.resolveUrl(context, url);
		UrlHandler.OpenType type = UrlHandler.getOpenType(params);
		// Any earlier panel is released first, so there is at most one. A URL that does not
		// resolve to WEBVIEW leaves none, so canGoBack returns false and showEndCard skips
		// show_endcard.
		releaseWebPanel();
		if (type == UrlHandler.OpenType.WEBVIEW) {
			// A web panel is added only when the URL resolves to WEBVIEW. It stays hidden until
			// showEndCard.
			webPanel = new WebViewPanel(context, new TitleBar.TitleBarListener() {

				@Override
				public void onBackClicked() {
					// The title bar's close icon triggers the same action as the overlay's close
					// button.
					dispatchAction("close_button");
				}

				@Override
				public void onOptionSelected(int index) {
					// The index is the option's position in ActionLabels.labels, the list
					// WebViewPanel gives its title bar: 0 reloads, 1 copies the current URL and
					// shows a short toast, and 2 hands the current URL to UrlHandler.openUrl with
					// false, logging a warning when that returns false.
					switch (index) {
					case 0: {
						webPanel.reload();
						break;
					}
					case 1: {
						TextUtils.copyText(context, webPanel.getUrl());
						Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
						break;
					}
					case 2: {
						boolean ret = UrlHandler.openUrl(context, webPanel.getUrl(), false);
						if (!ret) {
							AdgLog.warn("launch failed.");
						}
						break;
					}
					default:
						break;
					}
				}
			});
			webPanel.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			outerParams.gravity = Gravity.CENTER;
			addView(webPanel, outerParams);

			String link = UrlHandler.getUrl(params);
			webPanel.loadUrl(link);
		}

		installText = UrlHandler.getButtonWait(params);
		altInstallText = UrlHandler.getButtonAuto(params);
		// The old button is dropped before the check, so repeated loadAd calls never stack buttons
		// and a load without texts leaves none.
		if (installButton != null) {
			ViewUtils.removeFromParent(installButton);
			installButton = null;
		}
		// Both texts must be non-empty; for example, a wait text with an empty auto text gives no
		// button, and the link text keeps its place.
		if ((installText != null && installText.length() > 0) &&
				(altInstallText != null && altInstallText.length() > 0)) {
			String text = autoInstall ? altInstallText : installText;
			installButton = createTextView(Gravity.BOTTOM | Gravity.RIGHT, text, controlContainer, 5, 5, 100);
			bindClickTag(installButton, "install_button", true);
			// The link text and the install button share the bottom-right corner of the bottom
			// row, so only the button stays visible.
			if (linkText != null) {
				linkText.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void showEndCard() {
		countDownText.setVisibility(INVISIBLE);
		soundContainer.setVisibility(INVISIBLE);
		closeButton.setVisibility(VISIBLE);
		// With an install button, taps on the body count as install taps; hideEndCard restores the tag.
		if (installButton != null) {
			clickableArea.setTag("install_button");
		} else {
			if (linkText != null) {
				linkText.setVisibility(VISIBLE);
			}
		}
		// show_endcard is dispatched only when a web panel exists to show.
		if (webPanel != null) {
			webPanel.setVisibility(View.VISIBLE);
			dispatchAction("show_endcard");
		}
		// The install action fires after the panel is made visible, once for each showEndCard
		// call.
		if (installButton != null && autoInstall) {
			dispatchAction("install_button");
		}
	}

	@Override
	public void hideEndCard() {
		countDownText.setVisibility(VISIBLE);
		soundContainer.setVisibility(VISIBLE);
		closeButton.setVisibility(INVISIBLE);
		// The tag is restored only when showEndCard could have changed it.
		if (installButton != null) {
			clickableArea.setTag("clickable_area");
		}
		if (linkText != null) {
			linkText.setVisibility(INVISIBLE);
		}
		if (webPanel != null) {
			webPanel.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isAutoInstall() {
		return autoInstall;
	}

	/**
	 * Needs an install button, so call it only after a loadAd that created one. The new state is
	 * also passed as success, so auto mode gets the white style.
	 */
	public void toggleInstallText() {
		autoInstall = !autoInstall;
		installButton.setText(autoInstall ? altInstallText : installText);
		styleButton(installButton, autoInstall);
	}

	public boolean canGoBack() {
		return (webPanel != null) ? webPanel.canGoBack() : false;
	}

	public void goBack() {
		if (webPanel != null) {
			webPanel.goBack();
		}
	}

	/**
	 * Changes only the flag; the button's text and style stay as they are, and the next loadAd
	 * overwrites the flag.
	 */
	public void setIsAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
	}

	@Override
	public void setLinkText(String linkText) {
		// The link view is created once and reused for later texts. A null or empty text removes
		// it and clears the field, so the next non-empty text creates a new one.
		if (linkText != null && linkText.length() > 0) {
			if (this.linkText == null) {
				this.linkText = createTextView(
						Gravity.BOTTOM | Gravity.RIGHT, linkText, controlContainer, 5, 5, 100);
				bindClickTag(this.linkText, "clickable_text", true);
			}
			this.linkText.setText(linkText);
		} else if (this.linkText != null) {
			ViewUtils.removeFromParent(this.linkText);
			this.linkText = null;
		}
	}

}
