/*
 * Shows a web app inside one full-screen WebView and links it to Android features. onCreate picks
 * the start URL from the intent or from resources and may add a map or info suffix. It shows a
 * splash dialog that closes after 8 seconds or once page progress passes 95. Links on the app's
 * host stay in the view, and other links go to outside apps. It also handles full-screen custom
 * views, popup windows and a geolocation prompt, and gives page JavaScript objects for audio, back
 * and close, and key-value storage. The splash timer, the progress callback and saved state all
 * share dialogVisible.
 */
package com.cyribex.cloud.mueblesalba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.appsmakerstore.android.poi2.service.MediaStreamingService;
import com.appsmakerstore.android.poi2.util.LocalStorage;

public class WebAppActivity extends Activity {
	/**
	 * The %s is filled with R.string.map_id, so a map id of "7" gives "?poi=map#poi-map_7"
	 * appended to the start URL.
	 */
	private static final String MAP_SUFFIX = "?poi=map#poi-map_%s";
	private static final String INFO_SUFFIX = "?poi=info";

	/**
	 * onCreateDialog builds the splash for this id, and showDialog and dismissDialog use the same
	 * id.
	 */
	private static final int DIALOG_SPLASH = 1;
	
	public static final String EXTRA_OPEN_URL = "open_url";
	public static final String EXTRA_SHOW_MAP = "show_map";
	public static final String EXTRA_SHOW_INFO = "show_info";
	
	/**
	 * Built from the package name, e.g. "com.cyribex.cloud.mueblesalba.action_open_url".
	 */
	public final static String ACTION_OPEN_URL = WebAppActivity.class.getPackage().getName() + ".action_open_url";
	
	/**
	 * Starts true on every new instance, so a launch with no saved state always shows the splash.
	 */
	private boolean firstRun = true;
	/**
	 * True while the splash is up. The progress callback dismisses the splash only while this is
	 * set, and it is saved across recreation.
	 */
	private boolean dialogVisible = false;
	/**
	 * Created on the main thread, so the delayed dismissal runs there. onDestroy clears it.
	 */
	private final Handler splashHandler = new Handler();

	private ProgressBar progress;
	private ProgressBar mSplashProgress;
	private String url;
	private WebView webview;

	private RelativeLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private WebChromeClient mWebChromeClient;
	
	/**
	 * Loads into the main view and ignores null or empty input. Unlike the start URL, there is no
	 * host check here.
	 */
	public void onOpenUrl(String anUrl) {
		if (!TextUtils.isEmpty(anUrl)) {
			webview.loadUrl(anUrl);
		}
	}

	public void handleInformation(View v) {
		startActivity(new Intent(this, AppActivity.class));
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key is always consumed. It leaves a full-screen custom view if one is
			// shown, or else calls the page's appExtControl_goBack function. So the activity never
			// finishes here; it finishes only through androidBack.close().
			case KeyEvent.KEYCODE_BACK: {
			if (mCustomView != null) {
					mWebChromeClient.onHideCustomView();
				} else {
					webview.loadUrl("javascript:window.appExtControl_goBack()"); 
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// With saved state, only the flag comes back and no new timer is posted.
		if (savedInstanceState != null) {
			// a splash still showing comes back with the saved dialogs
			dialogVisible = savedInstanceState.getBoolean("dialogVisible");
		} else if (firstRun) {
			showDialog(DIALOG_SPLASH);
			firstRun = false;
			dialogVisible = true;
			// Closes the splash after 8000 ms, even if the page is still loading.
			splashHandler.postDelayed(new Runnable() {
				public void run() {
					dismissDialog(DIALOG_SPLASH);
					dialogVisible = false;
				}
			}, 8000);
		}

		String extraUrl = getIntent().getStringExtra(EXTRA_OPEN_URL);
		// An extra URL is used only if it is http or https on the same host as R.string.url.
		// Anything else falls back to R.string.url formatted with viewuid.
		if (TextUtils.isEmpty(extraUrl) || !isAppHostUrl(extraUrl)) {
			url = getString(R.string.url, getString(R.string.viewuid));
		}
		else {
			url = extraUrl;
			Log.d("extraUrl WebApp", url);
		}

		// If both extras are set, the map suffix wins and the info suffix is skipped.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_MAP, false)) {
			url += String.format(MAP_SUFFIX, getString(R.string.map_id));
			Log.d("WebApp", url);
		}
		else if (getIntent().getBooleanExtra(EXTRA_SHOW_INFO, false)) {
			url += INFO_SUFFIX;
		}
		Log.d("WebApp", url);

		webview = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);	   

		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setSavePassword(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setGeolocationEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

	    webSettings.setDomStorageEnabled(true);
	    // 8 * 1024 * 1024 = 8,388,608 bytes of app cache.
	    webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
	    webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath()); 
	    webSettings.setAllowFileAccess(true);
	    webSettings.setAppCacheEnabled(true);
	    webSettings.setDatabaseEnabled(true);
 
		progress = (ProgressBar) findViewById(R.id.progress);

		// Kept in a field so onKeyDown can call onHideCustomView on the same client.
		webview.setWebChromeClient(mWebChromeClient = new WebChromeClient() {
            FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
			
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one custom view at a time. A second request is reported hidden at once and
				// not shown.
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}

				// Swaps the content view: the main layout is hidden and kept in mContentView, and
				// the view is shown in a new black FrameLayout. onHideCustomView reverses this.
				mContentView = (RelativeLayout) findViewById(R.id.rlayout);
				mContentView.setVisibility(View.GONE);
				mCustomViewContainer = new FrameLayout(WebAppActivity.this);
				mCustomViewContainer.setLayoutParams(layoutParameters);
				mCustomViewContainer.setBackgroundResource(android.R.color.black);
				view.setLayoutParams(layoutParameters);
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);
				setContentView(mCustomViewContainer);
			}

			public void onHideCustomView() {
				if (mCustomView == null) {
					return;
				} else {
					// Hide the custom view.
					mCustomView.setVisibility(View.GONE);
					// Remove the custom view from its container.
					mCustomViewContainer.removeView(mCustomView);
					// Cleared before the callback, so the back key goes to the page's JavaScript
					// again.
					mCustomView = null;
					mCustomViewContainer.setVisibility(View.GONE);
					mCustomViewCallback.onCustomViewHidden();
					// Show the content view.
					mContentView.setVisibility(View.VISIBLE);
					setContentView(mContentView);
				}
			}
			
			public void onProgressChanged(WebView view, int progress) {
				changeProgress(progress);
				// Progress of 96 or more, e.g. 96, closes the splash before the 8-second timer.
				if (dialogVisible && (progress > 95)) {
					dismissDialog(DIALOG_SPLASH);
					dialogVisible = false;
				}
			}
			
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				//reached MaxAppCacheSize, increase twice the space required
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}
			
			@Override
	    	public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
	    		
	    		final String permissionOrigin = origin;
	    		
	    		Log.d("geo WebApp", WebAppActivity.this.webview.getUrl());
	    		
	            AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
	    		builder.setTitle(R.string.locations);
	            builder.setMessage(R.string.application_want_to_know_your_location)
	                   .setCancelable(true)
	                   .setPositiveButton(R.string.share_location, new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   callback.invoke(permissionOrigin, true, false);
	                       }
	                   })
	                   .setNegativeButton(R.string.decline,new DialogInterface.OnClickListener() {
	            		   public void onClick(DialogInterface dialog, int id) {
	            			   callback.invoke(permissionOrigin, false, false);
	            		   }
	            	   })
	                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                       public void onCancel(DialogInterface dialog) {
	                    	   callback.invoke(permissionOrigin, false, false);
	                       }
	                   });
	            AlertDialog alert = builder.create();
	            alert.setOwnerActivity(WebAppActivity.this);
	            alert.show();        	
	        } 

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,boolean isUserGesture, Message resultMsg) {
				Log.i("webview", "new window");
				final Dialog dialog = new Dialog(WebAppActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View content = inflater.inflate(R.layout.dialog_popup, null);
				final WebView wv = (WebView)content.findViewById(R.id.webview);
				ImageButton close = (ImageButton)content.findViewById(android.R.id.button1);
				close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				
				wv.setWebViewClient(new WebViewClient() {
					// Every link clicked in the popup loads inside the popup itself.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.d("url WebApp", url);
						super.onPageFinished(view, url);
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						dismissDialog(DIALOG_SPLASH);
						dialogVisible = false;
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				wv.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onCloseWindow(WebView window) {
						dialog.cancel();
						super.onCloseWindow(window);
					}
				});
				
				dialog.setContentView(content);
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(wv);
				resultMsg.sendToTarget();
				dialog.show();				
				return true;
			}
			
			@Override
			public void onCloseWindow(WebView window) {
				Log.i("webview", "close window");
				super.onCloseWindow(window);
			}
        });
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;
				
				Uri uri = Uri.parse(url);
				if(uri.getSchemeSpecificPart().equals("blank")){
					result = false;
				}
				else{
					TelephonyManager telMgr = (TelephonyManager) WebAppActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
				
					if((telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) && (uri.getScheme().equals("sms"))){ 
						uri = Uri.parse("tel:"+uri.getSchemeSpecificPart());
					}
					
				   Uri appUri = Uri.parse(getString(R.string.url));
				   if (!appUri.getHost().equals(uri.getHost())){
						// open links outside the app's host externally
					    Intent i = new Intent(Intent.ACTION_VIEW, uri);
					    try {
					    	startActivity(i);
					    } catch (ActivityNotFoundException e) {
					    	// When no app can open the link, it is only logged, and it is still
					    	// not loaded in the view.
					    	Log.w("WebApp", "No app opens " + uri);
					    }
					    result = true; 
				   }
				   else{
					   result = false;
				   }
				}
				
				return result;
			}
			
			// A resource ending in .pdf, .doc or .docx opens AppActivity with the Google Docs
			// viewer prefix plus its URL. The startsWith check stops a URL that already has the
			// prefix from being wrapped again.
			public void onLoadResource(WebView view, String url) {
				String googleDocs = "http://docs.google.com/gview?embedded=true&url=";
				if ( (url.endsWith(".pdf")||url.endsWith(".doc")||url.endsWith(".docx")) && !url.startsWith(googleDocs)){
					openGoogleDocsViewer(googleDocs + url);
				}
			}
			
			private void openGoogleDocsViewer(String viewerUrl){
				Intent i = new Intent(getApplicationContext(), AppActivity.class); 
				i.setData(Uri.parse(viewerUrl));
				startActivity(i);
			}
			
		});
	 	
	 	webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		webview.loadUrl(url);
		
		// Expose audio playback controls to the page's JavaScript
		final Object player = new Object() {
			public void play(String url) {
				MediaStreamingService.startServiceAndPlay(WebAppActivity.this, url);
			}
			public void stop() {
				MediaStreamingService.stopPlaying(WebAppActivity.this);
			}
			public void pause() {
				MediaStreamingService.pausePlaying(WebAppActivity.this);
			}
		};
		webview.addJavascriptInterface(player, "androidAudio");

        // Add Android back button emulation into WebApp

	    final Object wvBack = new Object() {
	            // JavaScript interface calls come in off the UI thread, so goBack is posted to the
	            // UI thread.
	            public void back() {
	                runOnUiThread(new Runnable() {
	                    public void run() {
	                        webview.goBack();
	                    }
	                });
	            }

	            // Through the overridden back key, this is the only way the page can end the
	            // activity.
	            public void close() {
	                finish();
	            }
	    };

        webview.addJavascriptInterface(wvBack, "androidBack");
        // Gives the page a LocalStorage object backed by SQLite in place of the browser's own
        // storage.
        webview.addJavascriptInterface(new LocalStorageJavaScriptInterface(this), "LocalStorage");
		
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one onCreate reads back.
		outState.putBoolean("dialogVisible", dialogVisible);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending splash dismissal so it can't run after the activity is gone.
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private boolean isAppHostUrl(String anUrl) {
		Uri uri = Uri.parse(anUrl);
		String scheme = uri.getScheme();
		String appHost = Uri.parse(getString(R.string.url)).getHost();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& appHost != null && appHost.equalsIgnoreCase(uri.getHost());
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch(id) {
    	case DIALOG_SPLASH:
    		d = new Dialog(this, R.style.Theme_Splash);
    		d.setContentView(R.layout.splash);
    		d.setCancelable(true);
    		mSplashProgress = (ProgressBar) d.findViewById(android.R.id.progress);
    		break;
    	}
    	return d;
    }
    
    /**
     * Both bars get the same value. The main bar hides at 100 and shows again when a new load
     * reports less.
     */
    private void changeProgress(int p) {
    	progress.setProgress(p);
    	if(mSplashProgress != null)
    		mSplashProgress.setProgress(p);
    	
    	if(p >= 100){
	    	progress.setVisibility(View.INVISIBLE);
    	} else {
    		if(!progress.isShown())
    			progress.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * JavaScript Interface to be called by webview for Local Storage
     *
     */
  private class LocalStorageJavaScriptInterface {

    	private final Context mContext;
    	private final LocalStorage localStorageDBHelper;
    	/**
    	 * Opened at the start of each method and closed before it returns, so no connection stays
    	 * open between calls.
    	 */
    	private SQLiteDatabase database;

    	LocalStorageJavaScriptInterface(Context c) {
    		mContext = c;
    		localStorageDBHelper = LocalStorage.getInstance(mContext);
    	}

    	/**
    	 * A null id, or no row with that _id, returns null. Otherwise it returns the row's second
    	 * column.
    	 */
    	public String getItem(String id) {
    		String ret = null;
    		if (null != id){
    			database = localStorageDBHelper.getReadableDatabase();
    			Cursor c = database.query("local_storage_table", null, "_id = ?", new String[]{ id }, null, null, null);
    			
    			if (c.moveToFirst()) {
    				ret = c.getString(1);
    			}
    			c.close();
    			database.close(); 
    		}
    		return ret;
    	}

    	/**
    	 * A null key or value is ignored. Since null values are never stored, a null from getItem
    	 * means the key is absent, and that picks insert over update.
    	 */
    	public void setItem(String key, String value) {
    		if (null != key && null != value){
    			String oldValue = getItem(key);
    			database = localStorageDBHelper.getWritableDatabase();
    			ContentValues values = new ContentValues();
    			values.put("_id", key);
                values.put("value", value);
                if (null != oldValue){
                	database.update("local_storage_table", values, "_id = ?", new String[]{ key });
                } else {
                	database.insert("local_storage_table", null, values);
                }
                database.close();
    		}
    	}

    	/**
    	 * A null id is ignored, and a missing key deletes nothing.
    	 */
    	public void removeItem(String id) {
    		if (null != id){
    			database = localStorageDBHelper.getWritableDatabase();
    			database.delete("local_storage_table", "_id = ?", new String[]{ id });
                database.close();
    		}
    	}

    	/**
    	 * Deletes every row in the table.
    	 */
    	public void clear() {
    		database = localStorageDBHelper.getWritableDatabase();
			database.delete("local_storage_table", null, null);
            database.close();
    	}

    }

}
