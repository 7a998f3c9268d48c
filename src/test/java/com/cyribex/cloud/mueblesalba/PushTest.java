/*
 * Covers push messaging end to end. The container registers on start, and destroying it removes
 * the saved token. A RECEIVE broadcast becomes a custom-layout notification whose tap intent
 * depends on the url extra. Registration errors schedule elapsed-time alarms, and a retry that
 * succeeds saves a token and resets the backoff.
 */
package com.cyribex.cloud.mueblesalba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.cyribex.cloud.mueblesalba.c2dm.Prefs;
import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = Prefs.get(app);

	public PushTest() throws Exception {
	}

	@Test
	public void startRegistersWithTheShopServerAndDestroyUnregisters() throws Exception {
		Phone.useShopServer();
		ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class).setup();
		phone.runStartedServices();
		// gcm_token is the key GCMHelper.saveGCMToken writes, and the server's registration id
		// must come to equal it.
		final String token = prefs.getString("gcm_token", null);
		assertNotNull(token);
		assertTrue(Phone.await(() -> token.equals(prefs.getString("deviceRegistrationID", null))));
		// After destroy and the started services run, the token must be gone. Because register
		// only acts while no token is saved, a later start then registers afresh.
		container.pause().stop().destroy();
		phone.runStartedServices();
		assertNull(prefs.getString("gcm_token", null));
	}

	/**
	 * Sends a push with the given url and checks that exactly one notification shows the app
	 * title, the message and the custom layout. It then cancels all notifications so the next call
	 * again sees exactly one, and returns the intent a tap would fire.
	 */
	private Intent notificationIntentFor(String url) throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Sale today").putExtra("url", url));
		phone.runStartedServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("Muebles Alba", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Sale today", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.layout.notification_layout, notifications.get(0).contentView.getLayoutId());
		manager.cancelAll();
		return shadowOf(notifications.get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void messageNotificationOpensTheAppOrTheSystem() throws Exception {
		// A null url opens WebAppActivity with no url extra, a url on the app host opens it there,
		// and a url on any other host leaves the app through ACTION_VIEW.
		Intent plain = notificationIntentFor(null);
		assertEquals(WebAppActivity.class.getName(), plain.getComponent().getClassName());
		assertNull(plain.getStringExtra(WebAppActivity.EXTRA_OPEN_URL));
		Intent inApp = notificationIntentFor("http://service.example/offer");
		assertEquals(WebAppActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals("http://service.example/offer", inApp.getStringExtra(WebAppActivity.EXTRA_OPEN_URL));
		Intent outside = notificationIntentFor("http://other.example/offer");
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://other.example/offer", outside.getDataString());
	}

	@Test
	public void unavailableServiceRetriesWithDoubledBackoffUntilRegistered() throws Exception {
		GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		GCMHelper gcm = GCMHelper.getInstance(app);
		// Read before the first error so the alarm time can be compared as now plus the backoff.
		long now = SystemClock.elapsedRealtime();
		service.onError(app, "SERVICE_NOT_AVAILABLE");
		assertEquals(now + 3000, alarms.getNextScheduledAlarm().triggerAtTime);
		service.onError(app, "AUTHENTICATION_FAILED");
		service.onError(app, "INVALID_SENDER");
		// The stored backoff must be the 3000 default doubled twice, while the next pending alarm
		// is at now plus 6000. ELAPSED_REALTIME alarms count from boot and do not wake the device.
		assertEquals(12000, gcm.getBackoffTime());
		ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, retry.type);
		assertEquals(now + 6000, retry.triggerAtTime);
		// Firing the alarm's PendingIntent runs the retry. Once a token is saved, the backoff must
		// read the 3000 default again.
		retry.operation.send();
		phone.runStartedServices();
		assertNotNull(prefs.getString("gcm_token", null));
		assertEquals(3000, gcm.getBackoffTime());
	}
}
