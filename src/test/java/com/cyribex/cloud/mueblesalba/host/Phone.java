/*
 * Plays the phone's part in a test: runStartedServices repeatedly idles the main looper and runs
 * every service start Robolectric has queued, reusing a live service until it stops itself, while
 * static helpers let the test poll and read logs. The running map and startId keep that state
 * between calls on one Phone.
 */
package com.cyribex.cloud.mueblesalba.host;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import android.Manifest;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.appsmakerstore.android.poi2.util.LocalStorage;
import com.cyribex.cloud.mueblesalba.GCMHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import shopserver.ShopServer;

/**
 * Host side of the phone, not the app's code: runs the services the app starts, as Android would.
 */
public class Phone {

	/**
	 * Static, so one server, with the devices it has registered, serves every test in the JVM.
	 */
	private static ShopServer shopServer;

	/**
	 * Services created and not yet stopped, keyed by class name; a later start of the same class
	 * reuses its instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/**
	 * A phone with the app freshly installed (a target of 16 grants its permissions at install) and a new app
	 * process: Robolectric gives each test a new application, so the app's per-process singletons are cleared.
	 */
	public Phone() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		for (Class<?> singleton : new Class<?>[] { GCMHelper.class, LocalStorage.class }) {
			Field instance = singleton.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Points the JVM's http proxy at the shop-server stand-in, started once on a free port of this machine. */
	public static synchronized void useShopServer() throws Exception {
		if (shopServer == null) {
			shopServer = new ShopServer(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(shopServer.getPort()));
	}

	/** Delivers pending broadcasts and runs every service start they lead to, until none is left. */
	@SuppressWarnings("unchecked")
	public void runStartedServices() throws Exception {
		Intent intent;
		// Idling first delivers queued broadcasts, such as GCMRegistrar's replies, so the service
		// starts they cause are queued before the loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			final Service service = controller.get();
			// An IntentService works on its own thread and stops itself when done; if that takes
			// over five seconds, it is left running and kept in the map.
			if (service instanceof IntentService) {
				await(() -> shadowOf(service).isStoppedBySelf());
			}
			// A stopped service is destroyed and dropped, so its next start builds a new instance.
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				running.remove(name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Counts the app's log lines under the tag that contain every one of the texts. */
	public static int logged(String tag, String... texts) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			boolean all = true;
			for (String text : texts) {
				// With no texts, all stays true and every line under the tag counts.
				all &= item.msg.contains(text);
			}
			count += all ? 1 : 0;
		}
		return count;
	}

	/** Waits up to five seconds for work the app does on its own threads. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms; the call after the deadline still gives one last check.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}
}
