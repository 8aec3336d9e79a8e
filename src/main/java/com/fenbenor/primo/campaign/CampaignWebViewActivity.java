/*
 * Shows a campaign page full screen. onCreate reads the URL from the launching intent, builds a
 * WebView with a spinner on top, and loads the page with JavaScript enabled. The spinner shows
 * when each page starts loading and hides when it finishes. The page can call close() through a
 * script bridge. Both that call and the back key finish the activity and notify one static
 * listener, which only a Primo instance may register.
 */
package com.fenbenor.primo.campaign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenbenor.primo.Primo;

public class CampaignWebViewActivity extends Activity {
	/**
	 * Intent extra holding the page URL. onCreate finishes at once if it is null or empty.
	 */
	public static final String CAMPAIGN_URL_KEY = "campaignUrlKey";

	/**
	 * Static, so it is shared by every instance of the activity. It is set only through
	 * setCampaignWebViewListener.
	 */
	private static TCampaignWebViewListener listener = null;

	private WebView webView = null;
	private View loadingView = null;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final String url = getIntent().getStringExtra(CAMPAIGN_URL_KEY);

        if(url == null || url.length() == 0) {
        	finish();
        	return;
        }

        // Resolve layout.
        final RelativeLayout container = new RelativeLayout(this);
        final RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        container.setLayoutParams(containerLayoutParams);

        final WebView webView = new WebView(this);
        final ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(webViewLayoutParams);
        container.addView(webView);
        this.webView = webView;

        // Added after the WebView, so the RelativeLayout draws it above the page, centered.
        final ProgressBar loadingView = new ProgressBar(this);
        final RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingViewLayoutParams);
        loadingView.setIndeterminate(true);
        container.addView(loadingView);
        this.loadingView = loadingView;

        setContentView(container);

        // Configure webView.
        final WebSettings settings = this.webView.getSettings();
        // JavaScript is needed for the page to reach the bridge added below. DOM storage lets the
        // page use localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Exposed to page script as the global object androidJsInterface, so the page closes the
        // activity by calling androidJsInterface.close().
        this.webView.addJavascriptInterface(new PrimoJavascriptInterface(), "androidJsInterface");

		this.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every navigation, including link clicks, inside this
				// WebView instead of handing it to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoadingView();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				hideLoadingView();
			}

		});
		this.webView.loadUrl(url);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Primo.onStartActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Primo.onStopActivity(this);
	}

	private void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoadingView() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * WebView runs bridge methods on its own background thread, not the UI thread.
	 */
	private class PrimoJavascriptInterface {
		@JavascriptInterface
		public void close() {
			CampaignWebViewActivity.this.finish();

			if(CampaignWebViewActivity.listener != null) {
				CampaignWebViewActivity.listener.onCampaignWebViewActivityClosed();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity, then the listener is told, just as when the page calls
		// close().
		super.onBackPressed();

		if(listener != null){
			listener.onCampaignWebViewActivityClosed();
		}
	}

	public interface TCampaignWebViewListener {
		void onCampaignWebViewActivityClosed();
	}

	public static void setCampaignWebViewListener(TCampaignWebViewListener listener) {
		// Also rejects null, since null is not an instance of Primo, so a registered listener
		// cannot be cleared through this method.
		if(!(listener instanceof Primo)) {
			throw new IllegalAccessError("You are not allowed to use this method!");
		}

		CampaignWebViewActivity.listener = listener;
	}

}
