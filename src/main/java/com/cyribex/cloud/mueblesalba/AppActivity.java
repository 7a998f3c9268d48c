/*
 * Hosts a single full-screen WebView that loads the URL carried as the launching intent's data.
 * Page-load progress is shown in the window title's progress bar. Every navigation goes through
 * shouldOverrideUrlLoading: pages on the same host as the R.string.url resource, about:blank, and
 * the embedded Google Docs viewer stay in the WebView. Any other link is sent to the system as an
 * ACTION_VIEW intent.
 */
package com.cyribex.cloud.mueblesalba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppActivity extends Activity {
	protected static final String TAG = "com.appsmakerstore.android.newname.WebAppActivity";
	private WebView webview;
	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getDataString();
		// Window features must be requested before setContentView, or Android throws, so this call
		// has to come before the WebView is attached.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		webview = new WebView(this);
		setContentView(webview);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setSavePassword(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebChromeClient(new WebChromeClient() {
        	 @Override
        	 public void onProgressChanged(WebView view, int progress) {
        		 // WebChromeClient reports 0 to 100, but Activity.setProgress expects 0 to 10000,
        		 // so 50 percent becomes 5000.
        		 setProgress(progress * 100);
        	   }
        });
        webview.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
	        	Log.d(TAG, "AppActivity called shouldOverrideUrlLoading for url: " + newUrl);
	        	Uri uri = Uri.parse(newUrl);
	        	Uri appUri = Uri.parse(getString(R.string.url));
	        	boolean openedOutside = false;
	        	String googleDocs = "https://docs.google.com/gview?embedded=true&url=";
	        	// Links to other hosts are handed to an external viewer
	        	if (!appUri.getHost().equals(uri.getHost()) && !newUrl.equals("about:blank") && !newUrl.startsWith(googleDocs)) {
					Log.d(TAG, "called shouldOverrideUrlLoading returned false");
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        		try {
	        			startActivity(intent);
	        		} catch (ActivityNotFoundException e) {
	        			Log.w(TAG, "No app opens " + newUrl);
	        		}
					openedOutside = true;
	        	} else {
					Log.d(TAG, "called shouldOverrideUrlLoading returned true");
	        		openedOutside = false;
	        	}
	        	// Returning true tells the WebView the link was handled and not to load it.
	        	// Returning false lets it load in place, for example a link on the app's own host.
	        	return openedOutside;
	        }
        });
        webview.loadUrl(url);
	}
}
