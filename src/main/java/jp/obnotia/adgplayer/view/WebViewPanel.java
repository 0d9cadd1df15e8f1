/*
 * Stacks a TitleBar above a WebView that fills the rest of the panel. The title bar shows the page
 * title and uses its subtitle for the URL being loaded, and its menu and close taps go to the
 * listener given to the constructor. Each navigation is first offered to UrlHandler.openUrl, and
 * the WebView loads the page itself only when that returns false. release destroys the WebView,
 * releases the title bar and detaches the panel.
 */
package jp.obnotia.adgplayer.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.obnotia.adgplayer.cache.ActionLabels;
import jp.obnotia.adgplayer.cache.UrlHandler;
import jp.obnotia.adgplayer.cache.ViewUtils;

public class WebViewPanel extends LinearLayout {

	private TitleBar titleBar;
	private WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initViews(final Context context, TitleBar.TitleBarListener listener) {
		setOrientation(LinearLayout.VERTICAL);

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// NOP
				// 背面にあるViewへタッチが抜けないようにする。
			}
		});

		titleBar = new TitleBar(context);
		// The menu shows ActionLabels.labels, and a label's position is the index the listener
		// receives.
		titleBar.setOptionList(ActionLabels.labels);
		titleBar.setTitleViewListener(listener);
		addView(titleBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		// Scripts may run and open windows without a user gesture.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setFocusable(true);
		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Clears the old page title and shows the target URL until onReceivedTitle
				// supplies the new title.
				titleBar.setTitle("");
				titleBar.setSubTitle(request.getUrl().toString());
				// A true result means UrlHandler took the URL, so the WebView does not load it.
				if (UrlHandler.openUrl(context, request.getUrl().toString(), true)) {
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}

			// This overload handles URLs on platforms older than API 24; it repeats the logic
			// above, so keep the two in step.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				titleBar.setTitle("");
				titleBar.setSubTitle(url);
				if (UrlHandler.openUrl(context, url, true)) {
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleBar.setTitle(title);
			}
		});
		addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public WebViewPanel(Context context, TitleBar.TitleBarListener listener) {
		super(context);
		initViews(context, listener);
		setBackgroundColor(Color.WHITE);
	}

	public void reload() {
		if (webView != null) {
			webView.reload();
		}
	}

	public void loadUrl(String url) {
		titleBar.setTitle("");
		titleBar.setSubTitle(url);
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	public boolean canGoBack() {
		return (webView != null) ? webView.canGoBack() : false;
	}

	public void goBack() {
		if (webView != null) {
			webView.goBack();
		}
	}

	/**
	 * After this, reload and goBack do nothing, canGoBack returns false and getUrl returns an
	 * empty string.
	 */
	public void release() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		if (titleBar != null) {
			titleBar.release();
			titleBar = null;
		}
		ViewUtils.removeFromParent(this);
	}

	public String getUrl() {
		return (webView != null) ? webView.getUrl() : "";
	}

}
