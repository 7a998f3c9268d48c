package com.cyribex.cloud.mueblesalba.host;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Host side of the phone, not the app's code: runs the services the app starts, as Android would.
 */
public class Phone {

	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/** Delivers pending broadcasts and runs every service start they lead to, until none is left. */
	@SuppressWarnings("unchecked")
	public void runStartedServices() throws Exception {
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			Service service = controller.get();
			for (long end = System.currentTimeMillis() + 5000; service instanceof IntentService
					&& !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
			}
			if (shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				running.remove(name);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits up to five seconds for work the app does on its own threads. */
	public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return true;
			}
		}
		return condition.call();
	}
}
