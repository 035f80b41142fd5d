/*
 * Hosts a provisioning portal in a web view and links the page's login form to stored web
 * credentials. The two-argument constructor creates the nested client, registers it with page
 * script as "androidWebView", and loads the portal with a Base64 device id and device name. When
 * each page finishes, the client injects script that calls back into it. handleLoginForm fills
 * saved credentials into login pages of the portal's own origin, and checkForCredentials pulls the
 * entered values back so that checkAndSaveCredentials can store them. The other two constructors
 * only show a placeholder page and create no client.
 */
package se.dorviro.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;

import se.dorviro.voip.android.Config;
import se.dorviro.voip.android.ui.Main;
import se.dorviro.voip.android.ui.Settings;

public class LEWebView extends WebView {

	private Activity _parentActivity = null;
	private Context _context = null;
	private LEWebViewClient _leWebViewClient = null;
	/**
	 * Set from the page through setUserIsLoggedIn, and set true when checkAndSaveCredentials
	 * stores credentials.
	 */
	private boolean userIsLoggedIn = false;

	public LEWebView(Context context) {
		super(context);
		_context = context;
		String summary = "<html><body>LEWebView(Context context)</body></html>";
		loadData(summary, "text/html", null);
	}

	public LEWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;

		// The client must exist before the loadUrl call below, because the overridden loadUrl
		// passes non-javascript URLs to it.
		_leWebViewClient = new LEWebViewClient(_context, this);
		setWebViewClient(_leWebViewClient);

		String macAddress = Main.getDeviceId_2();
		// With no device id, the literal "Android" is Base64-encoded in its place, so the mac
		// parameter is never empty.
		if (macAddress == null) {
			macAddress = "Android";
		}

		String encodedMacAddress = new String(Base64.encode(macAddress.getBytes()));
		String deviceName = new String(Base64.encode("Android".getBytes()));

		Log.v("LEWebView, constructor", "macAddress: " + encodedMacAddress);
		Log.v("LEWebView, constructor", "deviceName: " + deviceName);
		String provisioningUrl = "https://portal.example?deviceName="
				+ deviceName + "&mac=" + encodedMacAddress;
		loadUrl(provisioningUrl);

		getSettings().setJavaScriptEnabled(true);
	}

	public LEWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_context = context;
		String summary = "<html><body>LEWebView(Context context, AttributeSet attrs, int defStyle)</body></html>";
		loadData(summary, "text/html", null);
	}

	/**
	 * Reports each URL to the client's onLoadResource_ before handing it to WebView, so that
	 * navigations started here can open intents or trigger the credential check.
	 */
	public void loadUrl(final String url) {
		if (Looper.myLooper() != Looper.getMainLooper()) { // the page's JavaScript calls come on a background thread
			// The reposted call runs this same method again on the main thread, where the check
			// passes.
			post(new Runnable() { public void run() { loadUrl(url); } });
			return;
		}
		Log.v("LEWebView.loadUrl()", "URL: " + url);
		// JavaScript URLs are not passed on to the client's resource handling
		if (url != null && !(url.indexOf("javascript:") == 0)) {
			_leWebViewClient.onLoadResource_(this, url);
		}
		try {
			super.loadUrl(url);
		} catch (Exception e) {
		}
	}

	public void setParentActivity(Activity parentActivity) {
		_parentActivity = parentActivity;
	}

	public class LEWebViewClient extends WebViewClient {
		private Context _context = null;
		private WebView _webView = null;
		private String _fetchString = "not changed";
		private String _userName = null;
		private String _password = null;
		/**
		 * Written by the page callbacks and read by handleLoginForm, which runs on the JavaScript
		 * bridge thread, so it is volatile.
		 */
		private volatile String _pageUrl = null;

		public LEWebViewClient(Context context, WebView webView) {
			_context = context;
			_webView = webView;
			_webView.addJavascriptInterface(this, "androidWebView");
		}

		/***
		 * Used to store user name in member variable
		 * @param userName
		 */
		@JavascriptInterface
		public void setUserName(String userName) {
			_userName = userName;
		}

		/***
		 * Used to store password in member variable
		 * @param password
		 */
		@JavascriptInterface
		public void setPassword(String password) {
			Log.v("", "password received");
			// The page sends Base64 text, and every match of the salt is then removed. replaceAll
			// reads the salt as a regex, so a salt "xy" turns a decoded "xyabc" into "abc".
			_password = new String(Base64.decode(password));

			if (Config.PASSWORD_SALT != null) {
				_password = _password.replaceAll(Config.PASSWORD_SALT, "");
			}
		}

		/***
		 * Used to tell if user is logged in on web site.
		 * @param isLoggedIn
		 */
		@JavascriptInterface
		public void setUserIsLoggedIn(String isLoggedIn) {
			// Only the exact string "1" counts as logged in; null, empty, "0" or "true" all count
			// as logged out.
			if (isLoggedIn == null || isLoggedIn.length() <= 0 || !isLoggedIn.equals("1")) {
				LEWebView.this.userIsLoggedIn = false;	
			}
			else {
				LEWebView.this.userIsLoggedIn = true;
			}
		}		
		
		/***
		 * Used to tell if page contains login credentials in form. 
		 * If so, and the page is of the portal's own origin, the form is filled in with the saved
		 * user name and password.
		 * @param result
		 */
		@JavascriptInterface
		public void handleLoginForm(String result) {
			// String.valueOf turns a null URL into "null", which parses with no scheme, so the
			// origin check below fails before any page has started.
			Uri page = Uri.parse(String.valueOf(_pageUrl));
			Uri portal = Uri.parse(Config.PROVISIONING_URL);
			if (result.equals("1") && portal.getScheme().equals(page.getScheme())
					&& portal.getHost().equals(page.getHost()) && portal.getPort() == page.getPort()) {
				String savedUserName = null;
				String savedPassword = null;
				
				HashMap<String, String> webCredentials = Settings
						.getWebCredentials(_context);
				if (webCredentials != null) {
					savedUserName = webCredentials.get("userName");
					savedPassword = webCredentials.get("password");
				}
				if (savedUserName != null && savedUserName.length() > 0 && savedPassword != null
						&& savedPassword.length() > 0) {
					// Escape the values so they stay inside the JavaScript string literal
					String escapedUserName = savedUserName.replace("\\", "\\\\").replace("'", "\\'");
					// Backslashes are doubled before quotes are escaped, so the added escapes are
					// not doubled again: a'b\ becomes a\'b\\.
					String escapedPassword = savedPassword.replace("\\", "\\\\").replace("'", "\\'");
					_webView.loadUrl("javascript:{document.getElementById('username-a').value = '"
							+ escapedUserName + "';};");
					_webView.loadUrl("javascript:{document.getElementById('password-a').value = '"
							+ escapedPassword + "';};");
				}
			}
		}


		@JavascriptInterface
		public void checkAndSaveCredentials() {
			// Both values come from earlier setUserName and setPassword calls; nothing is saved
			// unless both are non-empty.
			if (_userName != null && _userName.length() > 0 && _password != null
					&& _password.length() > 0) {
				Log.v("", "Saving credentials...");
				LEWebView.this.userIsLoggedIn = true;
				Settings.saveWebCredentials(_context, _userName, _password);
			}
		}

		@JavascriptInterface
		public void checkForCredentials() {
			Toast.makeText(_context, "checkForCredentials", Toast.LENGTH_LONG);

			// The order matters: setPassword and setUserName must run before
			// checkAndSaveCredentials reads the fields they set. The password comes from the page
			// global tmpErrors as Base64.
			_webView.loadUrl("javascript:alert(document.getElementById('username-a').value);");
			_webView.loadUrl("javascript:androidWebView.setPassword(tmpErrors);");
			_webView.loadUrl("javascript:androidWebView.setUserName(document.getElementById('username-a').value);");
			_webView.loadUrl("javascript:androidWebView.checkAndSaveCredentials();");

		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Records the URL so that handleLoginForm can check the page's origin.
			_pageUrl = url;
		}

		public void onPageFinished(WebView view, String url) {
			// Fill in saved credentials if the portal's page has a login form, and collect entered ones
			_pageUrl = url;
			// The script passes 1 only when loginForm, username-a and password-a all exist, and 0
			// otherwise.
			view.loadUrl("javascript:androidWebView.handleLoginForm((document.getElementById('loginForm') != null && document.getElementById('username-a') != null && document.getElementById('password-a') != null)  ? 1 : 0);");
			// The credential check runs only when the page defines a truthy tmpErrors; the
			// ReferenceError thrown when it is undefined is caught.
			view.loadUrl("javascript:{try {if(tmpErrors) {androidWebView.checkForCredentials();}} catch(exc) {alert('error 3');}}");
		}

		/**
		 * Failing URLs with the app prefix are sent out as a VIEW intent. The length check also
		 * skips a URL that is only the prefix.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("LEWebView.onReceivedError", failingUrl + "\n" + description);
			// A URL with the app's own scheme is meant to be opened by
			// LinkHandler, not by this web view.
			if (failingUrl == null || failingUrl.length() <= Config.APP_URL_PREFIX.length()
					|| !(failingUrl.substring(0, Config.APP_URL_PREFIX.length()).equals(Config.APP_URL_PREFIX))) {
				// Do nothing!
			} else {
				// Go to LinkHandler and finish this activity
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(failingUrl));
				_context.startActivity(browserIntent);
				if (_parentActivity != null) {
					_parentActivity.finish();
				}
			}
		}

		/**
		 * Called directly from loadUrl and not by WebView. App-prefixed URLs open an intent, and
		 * provider URLs ending in "/" or ".php" trigger checkForCredentials. All other URLs are
		 * only logged.
		 */
		public void onLoadResource_(WebView view, String url) {
			Log.v("LEWebView.LEWebViewClient.onLoadResource()", "URL: " + url);
			if (url.indexOf("javascript:") == 0) {
				return;
			}
			if (url.indexOf(Config.APP_URL_PREFIX) == 0) {
				Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				_context.startActivity(browserIntent);
			}
			else if (url.contains("voip.provider.example")
					&& (url.charAt(url.length() - 1) == '/' || url.substring(url.length() - 4).equals(".php"))) {
				checkForCredentials();
			}
			else {
				Log.v("LEWebView.LEWebViewClient.onLoadResource()", "No match for: " + url);
				Log.v("LEWebView.LEWebViewClient.onLoadResource()", url.substring(url.length() - 4));
			}
		}
	}
}
