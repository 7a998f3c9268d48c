/*
 * Opens AppActivity with a document-viewer URL as its data and checks, through the WebView's
 * shadow, that the URL is loaded. It also checks that the WebViewClient keeps links on the app's
 * own host inside while sending other hosts out through ACTION_VIEW.
 */
package com.cyribex.cloud.mueblesalba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void showsTheGivenUrlAndSendsOtherHostsOut() {
		String docs = "http://docs.google.com/gview?embedded=true&url=http://service.example/a.pdf";
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, new Intent().setData(Uri.parse(docs))).setup().get();
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(docs, shadow.getLastLoadedUrl());
		// The service host stays inside even though the loaded page is on the viewer's host, so
		// the rule follows the app host rather than the current page.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://service.example/page"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
		Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/page", out.getDataString());
		// With checkActivities(true), starting an activity that nothing resolves throws. The
		// market link still returning true therefore shows the client copes with a missing
		// handler.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=shop"));
	}
}
