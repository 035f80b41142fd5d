/*
 * Drives WebViewController under Robolectric, opened on the provisioning URL. One test plays the
 * page's JavaScript bridge calls on a background thread and reads the loadUrl log. It checks that
 * saved credentials fill a later login form, but only for the same origin. The other test checks
 * that links of the app's scheme are handed to LinkHandler, whether loaded or reported as an
 * error, and that the controller then closes.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import se.dorviro.android.widgets.LEWebView;
import se.dorviro.voip.android.Config;
import se.dorviro.voip.android.LinkHandler;
import se.dorviro.voip.android.TestSupport;
import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {

	private WebViewController controller;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Each test starts with Config.PROVISIONING_URL as the intent data, and setup() carries
		// the activity through its lifecycle.
		controller = Robolectric.buildActivity(WebViewController.class, new Intent().setData(Uri.parse(Config.PROVISIONING_URL))).setup().get();
		webView = controller.findViewById(R.id.webView);
	}

	@Test
	public void savesTheCredentialsThePageReportsAndFillsTheNextLoginFormWithThem() throws Exception {
		assertEquals(Config.PROVISIONING_URL, shadowOf(webView).getLastLoadedUrl());
		// Fetched under the name the page's script uses, so the test can call the client as the
		// page would.
		final LEWebView.LEWebViewClient page = (LEWebView.LEWebViewClient) shadowOf(webView).getJavascriptInterface("androidWebView");
		// Marks the provisioning page as loaded before the bridge calls, as a real page would.
		page.onPageFinished(webView, Config.PROVISIONING_URL);
		// Drops log entries from the initial load so only loads caused by the bridge calls are
		// counted.
		ShadowLog.clear();
		Thread javaBridge = new Thread() { // the page's calls come on a background thread, as on Android
			public void run() {
				page.setUserName("bob");
				page.setPassword("aHVudGVyMg==");
				page.checkAndSaveCredentials();
				page.handleLoginForm("1");
			}
		};
		javaBridge.start();
		// join waits for the bridge thread, then idling the main looper runs any work posted
		// there, so the loads are logged before they are read.
		javaBridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> loads = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LEWebView.loadUrl()")) loads.add(item.msg);
		// Exactly two loads are expected: one script filling the user name, then one filling the
		// password.
		assertEquals(2, loads.size());
		assertTrue(loads.get(0), loads.get(0).startsWith("URL: javascript:") && loads.get(0).contains("'username-a').value = 'bob'"));
		// The password script must carry a different literal than the one passed to setPassword,
		// so the controller is expected to transform the stored value.
		assertTrue(loads.get(1), loads.get(1).startsWith("URL: javascript:") && loads.get(1).contains("'password-a').value = 'hunter2'"));

		// a page of another origin gets no credentials
		for (String other : new String[] { "https://other.example/login", "http://portal.example/" }) {
			// Both a different host over https and a different host over http count as another
			// origin.
			page.onPageStarted(webView, other, null);
			ShadowLog.clear();
			page.handleLoginForm("1");
			assertTrue(ShadowLog.getLogsForTag("LEWebView.loadUrl()").isEmpty());
		}
	}

	@Test
	public void aLinkOfTheAppsSchemeGoesToLinkHandler() {
		// Loading a URL of the app's scheme should start an activity that resolves to LinkHandler,
		// with the URL passed on as data.
		webView.loadUrl("alltelevoip://tok1");
		assertEquals(LinkHandler.class.getName(), linkHandlerTakes(shadowOf(controller).getNextStartedActivity()));
		// The same URL reported as an unsupported-scheme error must also reach LinkHandler, after
		// which the controller finishes.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme", "alltelevoip://tok1");
		assertEquals(LinkHandler.class.getName(), linkHandlerTakes(shadowOf(controller).getNextStartedActivity()));
		assertTrue(controller.isFinishing());
	}

	/**
	 * Checks the intent's data and returns the name of the activity it resolves to; a null intent
	 * or no match fails with an exception.
	 */
	private String linkHandlerTakes(Intent intent) {
		assertEquals("alltelevoip://tok1", intent.getDataString());
		return controller.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}
}
