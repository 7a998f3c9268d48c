/*
 * Checks DeviceRegistrar against the shop server set up before each test. Registering stores the
 * device id in Prefs and lets positions through. A position with no id, or with an id the server
 * does not know, fails with ERROR_STATUS, and an unreachable server fails registration the same
 * way. Failures are read from the first broadcast the app sends.
 */
package com.cyribex.cloud.mueblesalba.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.List;

import android.app.Application;
import android.content.Intent;

import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void useShopServer() throws Exception {
		Phone.useShopServer();
	}

	/**
	 * Waits for any broadcast, requires the first one to carry the UI-update action, and returns
	 * its status extra, or 0 if the extra is absent.
	 */
	private int errorStatus() throws Exception {
		assertTrue(Phone.await(() -> !shadowOf(app).getBroadcastIntents().isEmpty()));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.google.ctp.UPDATE_UI", sent.get(0).getAction());
		return sent.get(0).getIntExtra(DeviceRegistrar.STATUS_EXTRA, 0);
	}

	@Test
	public void registersThenSendsPositions() throws Exception {
		DeviceRegistrar.registerWithServer(app, "device-1");
		assertTrue(Phone.await(() -> "device-1".equals(Prefs.get(app).getString("deviceRegistrationID", null))));
		DeviceRegistrar.sendPosition(app, -3.7, 40.4);
		assertTrue(Phone.await(() -> Phone.logged("DeviceRegistrar", "json responce: ", "\"latitude\":\"40.4\"", "\"longitude\":\"-3.7\"") == 1));
	}

	@Test
	public void positionBeforeRegistrationFailsWithoutACall() throws Exception {
		DeviceRegistrar.sendPosition(app, -3.7, 40.4);
		assertEquals(DeviceRegistrar.ERROR_STATUS, errorStatus());
		// No makePositionRequest log line shows that a missing id stops the send before any
		// request is made.
		assertEquals(0, Phone.logged("DeviceRegistrar", "makePositionRequest"));
	}

	@Test
	public void positionOfAnUnknownDeviceIsRefused() throws Exception {
		Prefs.get(app).edit().putString("deviceRegistrationID", "unknown-device").commit();
		DeviceRegistrar.sendPosition(app, -3.7, 40.4);
		assertEquals(DeviceRegistrar.ERROR_STATUS, errorStatus());
		assertEquals(1, Phone.logged("DeviceRegistrar", "Unknown registration_id unknown-device"));
	}

	@Test
	public void serverThatDoesNotAnswerIsARegistrationError() throws Exception {
		// Binding port 0 picks a free port, which is then closed and set as the HTTP proxy port,
		// so requests sent through that proxy find nothing listening.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		DeviceRegistrar.registerWithServer(app, "device-2");
		assertEquals(DeviceRegistrar.ERROR_STATUS, errorStatus());
	}
}
