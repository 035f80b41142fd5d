package se.dorviro.voip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.provisioning.ProvisioningServer;
import se.dorviro.voip.android.ui.Main;
import se.dorviro.voip.android.ui.Settings;

@RunWith(RobolectricTestRunner.class)
public class LinkHandlerTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Reset before and after each test, so no stored account carries over.
		TestSupport.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that start a provisioning server set this field.
		if (server != null) server.stop(0);
		TestSupport.reset();
	}

	/** Opens the link as Android does and waits for LinkHandler to start Main and finish. */
	private void open(String link) throws Exception {
		LinkHandler handler = Robolectric.buildActivity(LinkHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		// Polls every 50 ms for up to 10 s, idling the main looper so the handler's posted work
		// runs; a timeout leaves the handler unfinished and the next assert fails.
		for (long until = System.currentTimeMillis() + 10000; !handler.isFinishing() && System.currentTimeMillis() < until; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(handler.isFinishing());
		// Main must be the next activity started, whether or not an account was stored.
		assertEquals(Main.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLinkStoresTheServersAccountThatRegistersThenOpensMain() throws Exception {
		server = ProvisioningServer.start("src/test/resources/accounts", Config._AES_KEY_);
		Sipp sip = Sipp.start("server.xml", "-set", "mode", "plain");
		// The assertions below show that tok1 resolves to a complete account, and Sipp's 0 exit
		// code shows it registered.
		open("alltelevoip://tok1");
		assertEquals(0, sip.waitFor());
		// The REGISTER is addressed with the voip id at the server, and the digest carries the
		// account's username.
		assertTrue(sip.messages().contains("To: <sip:1001@localhost>"));
		assertTrue(sip.messages().contains("username=\"alice\""));
		assertEquals("alice", prefs.getString(Settings.PREF_USERNAME, null));
		assertEquals("secret", prefs.getString(Settings.PREF_PASSWORD, null));
		assertEquals("localhost", prefs.getString(Settings.PREF_SERVER, null));
		assertEquals("1001", prefs.getString(Settings.PREF_VOIP_ID, null));
	}

	@Test
	public void anUnknownTokenStoresNothing() throws Exception {
		server = ProvisioningServer.start("src/test/resources/accounts", Config._AES_KEY_);
		open("alltelevoip://nope");
		// The link still opens Main (checked in open) even though the token matched no account.
		assertNull(prefs.getString(Settings.PREF_USERNAME, null));
	}

	@Test
	public void withoutAServerNothingIsStored() throws Exception {
		// With no server started the lookup fails, yet open still finds Main started.
		open("alltelevoip://tok1");
		assertNull(prefs.getString(Settings.PREF_USERNAME, null));
	}
}
