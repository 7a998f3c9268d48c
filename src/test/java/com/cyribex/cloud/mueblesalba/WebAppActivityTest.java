/*
 * Exercises WebAppActivity one feature per test. It covers which URL is loaded from the intent
 * extras, the splash dialog and progress bar, the WebViewClient link rules, pop-up windows,
 * geolocation prompts, full-screen video with the Back key, and the JavaScript bridges for audio,
 * storage and going back. open builds a fresh activity and stores it and its WebView in the fields
 * that chrome and call read. Each test therefore calls open, or sets web, before using those
 * helpers.
 */
package com.cyribex.cloud.mueblesalba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.appsmakerstore.android.poi2.service.MediaStreamingService;
import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {

	private static final String APP_URL = "http://service.example/mueblesalba";

	private final Phone phone = new Phone();
	private WebAppActivity activity;
	private WebView web;

	public WebAppActivityTest() throws Exception {
	}

	/**
	 * Puts a String or Boolean extra under the given name. A null value, as in open(null, null),
	 * adds no extra, so the default page loads.
	 */
	private WebView open(String extra, Object value) {
		Intent intent = new Intent();
		if (value instanceof String) {
			intent.putExtra(extra, (String) value);
		} else if (value != null) {
			intent.putExtra(extra, (Boolean) value);
		}
		activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.webview);
		return web;
	}

	private WebChromeClient chrome() {
		return shadowOf(web).getWebChromeClient();
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Finds the object the activity registered under the given JavaScript name and invokes its
	 * first declared method with that name and argument count, as the page's script would.
	 * setAccessible lets the call reach methods of a non-public bridge class, and a missing method
	 * throws NoSuchMethodException.
	 */
	private Object call(String bridge, String method, Object... args) throws Exception {
		Object target = shadowOf(web).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void infoPageWithSplashUntilNearlyLoadedAndProgress() {
		open(WebAppActivity.EXTRA_SHOW_INFO, true);
		assertEquals(APP_URL + "?poi=info", shadowOf(web).getLastLoadedUrl());
		Dialog splash = ShadowDialog.getLatestDialog();
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress);
		// At 40 the page is not nearly loaded, so the splash stays and the bar shows the value. At
		// 100 the splash closes and the bar is hidden.
		chrome().onProgressChanged(web, 40);
		assertTrue(splash.isShowing());
		assertEquals(40, progress.getProgress());
		assertEquals(View.VISIBLE, progress.getVisibility());
		chrome().onProgressChanged(web, 100);
		assertFalse(splash.isShowing());
		assertEquals(View.INVISIBLE, progress.getVisibility());
	}

	@Test
	public void splashClosesAfterEightSeconds() {
		open(WebAppActivity.EXTRA_SHOW_INFO, true);
		Dialog splash = ShadowDialog.getLatestDialog();
		// At 7500 ms the splash is still shown; 500 ms more reaches 8000 ms, by which time it must
		// be closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(splash.isShowing());
	}

	@Test
	public void turningThePhoneKeepsOneSplashUntilThePageNearlyLoads() {
		// Turning the phone is simulated by recreate. The splash must still show 11000 ms after
		// the first start, past the 8000 ms limit of the earlier test. After progress reaches 100,
		// a second recreate must leave no dialog showing.
		ActivityController<WebAppActivity> controller = Robolectric.buildActivity(WebAppActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		web = (WebView) controller.get().findViewById(R.id.webview);
		chrome().onProgressChanged(web, 100);
		controller.recreate();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void mapPageOrAnOpenUrlOnTheAppHost() {
		// A URL on the app host is loaded as given, while one on another host falls back to the
		// app's base URL.
		assertEquals(APP_URL + "?poi=map#poi-map_1", shadowOf(open(WebAppActivity.EXTRA_SHOW_MAP, true)).getLastLoadedUrl());
		assertEquals("http://service.example/offer", shadowOf(open(WebAppActivity.EXTRA_OPEN_URL, "http://service.example/offer")).getLastLoadedUrl());
		assertEquals(APP_URL, shadowOf(open(WebAppActivity.EXTRA_OPEN_URL, "http://other.example/offer")).getLastLoadedUrl());
	}

	@Test
	public void linksToOtherHostsPhonesAndDocumentsGoOut() {
		open(null, null);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "http://service.example/page"));
		assertNull(started());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertEquals("http://other.example/page", started().getDataString());
		// sms links go out as given. When the telephony type is none, the same link comes out as a
		// tel URI with the same number.
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:555"));
		assertEquals("sms:555", started().getDataString());
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:555"));
		assertEquals("tel:555", started().getDataString());
		// A .pdf resource is sent to AppActivity wrapped in the document-viewer URL, while other
		// resources such as a .png start nothing.
		client.onLoadResource(web, "http://service.example/catalog.pdf");
		Intent document = started();
		assertEquals(AppActivity.class.getName(), document.getComponent().getClassName());
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://service.example/catalog.pdf", document.getDataString());
		client.onLoadResource(web, "http://service.example/logo.png");
		assertNull(started());
		// With checkActivities on, starting an activity that nothing handles throws, so true here
		// shows the client absorbs a missing market app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=shop"));
	}

	@Test
	public void popUpWindowOpensInADialogWithCloseButton() {
		open(null, null);
		// onCreateWindow must hand a new WebView back through the transport carried by the message
		// and show it in a dialog, whose button1 closes it.
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(chrome().onCreateWindow(web, false, true, message));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertNotNull(transport.getWebView());
		popup.findViewById(android.R.id.button1).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void geolocationPromptAnswersThePage() {
		open(null, null);
		final List<Boolean> answers = new ArrayList<Boolean>();
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			// Runs once per button. The positive button should grant and the negative should deny,
			// recorded in that order through the callback's allow flag.
			chrome().onGeolocationPermissionsShowPrompt("http://service.example/", (origin, allow, retain) -> answers.add(allow));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Share location", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			prompt.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[true, false]", answers.toString());
	}

	@Test
	public void fullScreenVideoHidesOnBackElseThePageGoesBack() {
		open(null, null);
		View content = activity.findViewById(R.id.rlayout);
		final boolean[] hidden = { false };
		// A custom view hides the page layout. The first Back calls the view's hide callback and
		// restores the layout, and only a second Back reaches the page's own back handler through
		// a javascript: URL.
		chrome().onShowCustomView(new View(activity), () -> hidden[0] = true);
		assertEquals(View.GONE, content.getVisibility());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(hidden[0]);
		assertEquals(View.VISIBLE, content.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("javascript:window.appExtControl_goBack()", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void audioBridgePlaysPausesAndStopsTheStream() throws Exception {
		String stream = "http://radio.example/live.mp3";
		// Registering media info for the URL lets the shadow player prepare it. The create
		// listener collects every player made, so a count of one proves that pause and replay
		// reuse the same player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		open(null, null);
		call("androidAudio", "play", stream);
		phone.runStartedServices();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		call("androidAudio", "pause");
		phone.runStartedServices();
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
		call("androidAudio", "play", stream);
		phone.runStartedServices();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		call("androidAudio", "stop");
		phone.runStartedServices();
		// stop ends the service, and its onDestroy releases the player, which the shadow reports
		// as END.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void storageBridgeKeepsReplacesRemovesAndClearsValues() throws Exception {
		open(null, null);
		// The later setItem on cart is expected to replace the earlier value rather than add a
		// second one.
		call("LocalStorage", "setItem", "cart", "1 chair");
		call("LocalStorage", "setItem", "cart", "2 chairs");
		call("LocalStorage", "setItem", "user", "ana");
		assertEquals("2 chairs", call("LocalStorage", "getItem", "cart"));
		call("LocalStorage", "removeItem", "cart");
		assertNull(call("LocalStorage", "getItem", "cart"));
		// A fresh activity still reads the user value, so stored values outlive the activity;
		// clear then empties every key.
		open(null, null);
		assertEquals("ana", call("LocalStorage", "getItem", "user"));
		call("LocalStorage", "clear");
		assertNull(call("LocalStorage", "getItem", "user"));
	}

	@Test
	public void backBridgeGoesBackInTheWebView() throws Exception {
		open(null, null);
		// setCanGoBack(true) gives the WebView a history to step back through; one goBack is
		// expected per bridge call.
		shadowOf(web).setCanGoBack(true);
		call("androidBack", "back");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}
}
