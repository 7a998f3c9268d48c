/*
 * Builds ContainerActivity once per test through a field initializer and checks the tab bar. It
 * expects four titled tabs with the info page loaded in an embedded activity, a capture tab that
 * starts the still-image camera, and a share tab that wraps a plain-text store link in a chooser.
 * It also checks for a Settings item in the options menu.
 */
package com.cyribex.cloud.mueblesalba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyribex.cloud.mueblesalba.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {

	/**
	 * Declared before the container field because field initializers run in order, so this Phone
	 * exists before the activity below is built.
	 */
	private final Phone phone = new Phone();
	private final ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class).setup().get();

	public ContainerActivityTest() throws Exception {
	}

	/**
	 * The index is the tab's position, 0 to 3 in the order Info, Map, Capture, Share. Returns the
	 * activity the click started, or null if it started none.
	 */
	private Intent tapTab(int index) {
		container.getTabWidget().getChildTabViewAt(index).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startShowsFourTabsWithTheInfoPage() {
		TabWidget tabs = container.getTabWidget();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()).append(' ');
		}
		assertEquals("Info Map Capture Share ", titles.toString());
		// The info tab hosts a child activity under INFO_TAG, so its WebView is reached through
		// the LocalActivityManager rather than the container's own views.
		WebView info = (WebView) container.getLocalActivityManager().getActivity(ContainerActivity.INFO_TAG).findViewById(R.id.webview);
		assertEquals("http://service.example/mueblesalba?poi=info", shadowOf(info).getLastLoadedUrl());
	}

	@Test
	public void captureTapStartsTheCamera() {
		assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, tapTab(2).getAction());
	}

	@Test
	public void shareTapOpensTheChooserForTheStoreLink() {
		Intent chooser = tapTab(3);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("https://market.android.com/details?id=com.cyribex.cloud.mueblesalba", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuHasSettings() {
		RoboMenu menu = new RoboMenu(container);
		container.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
	}
}
