/*
 * Launches ContainerActivity with a launcher intent and taps each tab in turn, printing either the
 * action of the activity the tap started or the URL its WebView last loaded. It then returns to
 * the first tab, waits for server registration, and prints the registration id and every
 * notification shown. ShadowLog is pointed at standard output so the app's own log lines appear
 * alongside the report.
 */
package com.cyribex.cloud.mueblesalba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyribex.cloud.mueblesalba.c2dm.Prefs;
import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: opens the app as the phone's launcher would, under Robolectric, and prints what the screen shows.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		final Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ContainerActivity.class);
		Phone phone = new Phone();
		ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, launch).setup().get();
		phone.runStartedServices();

		TabHost tabs = container.getTabHost();
		System.out.println("== Screen: " + ((Activity) container).getTitle());
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			View tabView = tabs.getTabWidget().getChildTabViewAt(i);
			tabView.performClick();
			Activity tab = container.getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
			// A non-null started intent decides which line is printed. Reading it also removes it,
			// so the next tap's check starts empty.
			Intent started = shadowOf(app).getNextStartedActivity();
			String shown = started != null ? "tap starts " + started.getAction()
					: "WebView " + shadowOf((WebView) tab.findViewById(R.id.webview)).getLastLoadedUrl();
			System.out.println("== Tab " + ((TextView) tabView.findViewById(android.R.id.title)).getText() + ": " + shown);
		}
		tabs.setCurrentTab(0);
		phone.runStartedServices();
		// The await result is not checked, so a registration that never arrives prints null
		// instead of failing the run.
		Phone.await(() -> Prefs.get(app).getString("deviceRegistrationID", null) != null);
		System.out.println("== Registered with the shop server as " + Prefs.get(app).getString("deviceRegistrationID", null));
		for (Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
			System.out.println("== Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
		}
	}
}
