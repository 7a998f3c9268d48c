/*
 * Drives the whole location-sharing cycle. Starting the container against the shop server
 * registers the device and shows a "Sharing your location" notification, and a simulated GPS fix
 * is then posted once. The notification's intent reopens the container with a stop dialog, and its
 * positive button removes the notification and stops further posting. Sent positions are counted
 * from DeviceRegistrar log lines.
 */
package com.cyribex.cloud.mueblesalba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyribex.cloud.mueblesalba.c2dm.Prefs;
import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

	private final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();

	public LocationSharingTest() throws Exception {
	}

	/**
	 * Counts logged server responses that carry the 40.4 latitude fix() sets, so each posted
	 * position adds one.
	 */
	private int positionsSent() {
		return Phone.logged("DeviceRegistrar", "json responce: ", "\"latitude\":\"40.4\"");
	}

	private void fix() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling the main looper delivers the simulated fix to the registered listeners before
		// fix() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sharesPositionsWhileShownUntilTheDialogStopsIt() throws Exception {
		Phone.useShopServer();
		ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class).setup();
		phone.runStartedServices();
		// The registration id stored in Prefs is required before sendPosition will post, so the
		// test waits for it before simulating a fix.
		assertTrue(Phone.await(() -> Prefs.get(app).getString("deviceRegistrationID", null) != null));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Sharing your location", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

		fix();
		assertTrue(Phone.await(() -> positionsSent() == 1));

		Intent reopen = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		container.newIntent(reopen);
		phone.runStartedServices();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop sharing your location?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.runStartedServices();
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		fix();
		// A post that should not happen gives no signal to wait for, so the test waits a fixed
		// half second and checks the count is still one.
		Thread.sleep(500);
		assertEquals(1, positionsSent());
	}
}
