/*
 * Robolectric shadows that step aside so Android's own TabHost, TabSpec and Activity dialog code
 * runs, plus a fixed false for the SDK-sandbox check. The tab shadows are empty, so nothing is
 * intercepted. The dialog shadow forwards through a reflector interface to Activity's real method
 * bodies, and TabActivity gets the same handling by subclassing it.
 */
package com.cyribex.cloud.mueblesalba.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host configuration for Robolectric, not the app's code: Robolectric's own tab shadows never build the tabs,
 * so these let Android's real tab and dialog code run, and activities started by LocalActivityManager are not sandbox ones.
 */
public class HostShadows {

	/**
	 * An empty shadow still replaces Robolectric's own shadow for TabHost, so each TabHost call
	 * runs the framework code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's managed dialogs call onCreateDialog(int) only and outlive the activity unsaved: the real ones
	 * reach onCreateDialog(int, Bundle), go at destroy and come back with the saved state.
	 */
	@Implements(Activity.class)
	public static class RealDialogsActivity extends ShadowActivity {
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Calling realActivity.showDialog here would land back in this shadow; the @Direct
			// reflector call runs Activity's own method body instead.
			return reflector(RealActivity.class, realActivity).showDialog(id, args);
		}

		@Override
		protected void dismissDialog(int id) {
			reflector(RealActivity.class, realActivity).dismissDialog(id);
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealDialogsActivity {
	}

	@ForType(Activity.class)
	interface RealActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
