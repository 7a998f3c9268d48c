/*
 * Builds the app's main screen as a tab host with four tabs. The info and map tabs embed
 * WebAppActivity, and the map tab can be started on a given URL. Tapping the capture or share tab
 * launches the camera or a share chooser instead of showing content. The activity holds a
 * GCMHelper session from onCreate until onDestroy. It starts LocationService in onResume and stops
 * it in onPause, and it can show a dialog that stops location tracking. A new intent can show that
 * dialog and forward a URL to the running map tab.
 */
package com.cyribex.cloud.mueblesalba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import com.appsmakerstore.android.poi2.service.LocationService;

public class ContainerActivity extends TabActivity {

	public static final String TAG = "Container";
	
	public static final String EXTRA_DIALOG_LOCATION = "dialog_location";
	
	public static final String INFO_TAG = "info";

	public static final String MAP_TAG = "map";

	public static final String CAPTURE_TAG = "capture";

	public static final String SHARE_TAG = "share";

	/**
	 * Store link built from WebAppActivity's package name when the class is initialised; it is
	 * sent as the share text.
	 */
	private static final String SHARE_URL = "https://market.android.com/details?id=" + WebAppActivity.class.getPackage().getName();
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOCATION = 1;

	private GCMHelper mSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		mSession = GCMHelper.getInstance(this);
		mSession.register();
		
		// The launching intent can ask for the location dialog; it is requested before the tabs
		// exist.
		if (getIntent().getBooleanExtra(ContainerActivity.EXTRA_DIALOG_LOCATION, false)) {
			showDialog(DIALOG_LOCATION);
		}
		setupTabHost();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_container, menu);
		return true;
	}

	private void setupTabHost() {
		setupTabHost(null);
	}

	/**
	 * Tabs are added in a fixed order (info, map, capture, share), and the listeners at the end
	 * rely on indexes 2 and 3 of that order. onCreate passes null here, so the map tab starts with
	 * EXTRA_SHOW_MAP.
	 */
	private void setupTabHost(String openUrl) {
		TabHost tabHost = getTabHost();
		
		Resources res = getResources(); // Resource object to get Drawables
		// Creating tab for info
		Intent infoIntent = new Intent(this, WebAppActivity.class);
		infoIntent.putExtra(WebAppActivity.EXTRA_SHOW_INFO, true);
		tabHost.addTab(tabHost.newTabSpec(INFO_TAG)
				.setIndicator(res.getString(R.string.tab_info), res.getDrawable(R.drawable.ic_tab_info))
				.setContent(infoIntent));
		// Creating tab for map
		Intent mapIntent = new Intent(this, WebAppActivity.class);
		// Either EXTRA_OPEN_URL or EXTRA_SHOW_MAP is set, never both; a null or empty URL means
		// the default map view.
		if (!TextUtils.isEmpty(openUrl)) {
			mapIntent.putExtra(WebAppActivity.EXTRA_OPEN_URL, openUrl);
		} else {
			mapIntent.putExtra(WebAppActivity.EXTRA_SHOW_MAP, true);
		}
		tabHost.addTab(tabHost.newTabSpec(MAP_TAG)
				.setIndicator(res.getString(R.string.tab_map), res.getDrawable(R.drawable.ic_tab_map))
				.setContent(mapIntent));
		// Creating tab for capture photo
		tabHost.addTab(tabHost.newTabSpec(CAPTURE_TAG)
				.setIndicator(res.getString(R.string.tab_capture), res.getDrawable(R.drawable.ic_tab_capture))
				.setContent(new TabHost.TabContentFactory() {
					// Placeholder black view, required because every tab needs content; the click
					// listener below starts the camera instead.
					public View createTabContent(String tag) {
						View v = new View(getApplicationContext());
						v.setBackgroundColor(Color.BLACK);
						return v;
					}
				}));
		// Creating tab for share intent
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, SHARE_URL);
		tabHost.addTab(tabHost.newTabSpec(SHARE_TAG)
				.setIndicator(res.getString(R.string.tab_share), res.getDrawable(R.drawable.ic_tab_share))
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						View v = new View(getApplicationContext());
						v.setBackgroundColor(Color.BLACK);
						return v;
					}
				}));

		// Setting a listener on the indicator view replaces the one TabWidget installed, so
		// tapping launches the camera instead of switching to this tab.
		getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
			}
		});
		getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
			}
		});
	}

	/**
	 * Looks up the embedded activity by its tab tag. If the map tab's activity has not been
	 * created, or is not a WebAppActivity, the URL is dropped. The URL is passed on as-is,
	 * including null.
	 */
	private void openUrlInTab(String url) {
		Activity targetActivity = getLocalActivityManager().getActivity(MAP_TAG);
		if (targetActivity != null && targetActivity instanceof WebAppActivity) {
			((WebAppActivity) targetActivity).onOpenUrl(url);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is never called, so getIntent keeps returning the original launch intent.
		if (intent.getBooleanExtra(ContainerActivity.EXTRA_DIALOG_LOCATION, false)) {
			showDialog(DIALOG_LOCATION);
		}
		String url = intent.getStringExtra(WebAppActivity.EXTRA_OPEN_URL);
		openUrlInTab(url);
		super.onNewIntent(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOCATION:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setTitle(R.string.dialog_location_title);
			alert.setMessage(R.string.dialog_location_msg);
			alert.setPositiveButton(R.string.dialog_location_btn_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Choosing OK stops location updates, but the next onResume starts them again.
					Intent i = new Intent(getApplicationContext(), LocationService.class);
					i.setAction(LocationService.ACTION_STOP_LOCATION);
					startService(i);
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(R.string.dialog_location_btn_continue, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dialog = alert.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so location updates are requested only while this activity is in
		// the foreground.
		Intent i = new Intent(ContainerActivity.this, LocationService.class);
		i.setAction(LocationService.ACTION_START_LOCATION);
		Log.e(TAG, "start LocationService "+ LocationService.ACTION_START_LOCATION);
		startService(i);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Intent i = new Intent(ContainerActivity.this, LocationService.class);
		i.setAction(LocationService.ACTION_STOP_LOCATION);
		startService(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the register call made in onCreate on the same GCMHelper instance.
		mSession.unregister();
	}
	
}
