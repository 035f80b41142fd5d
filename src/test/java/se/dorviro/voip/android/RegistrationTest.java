/*
 * Drives the app's registration against a SIPp process, which each test starts with the server.xml
 * scenario in one mode: plain, again or mwi. The tests then check both the SIP messages SIPp
 * logged and what the dialer, the alarms and the notifications show. Each test provisions an
 * account, builds Main and DialerActivity, and pumps the main looper until the engine reports the
 * wanted state to the listener that fills states. Static app state is reset before and after every
 * test. The SIPp process is stopped in tearDown, so a failing test does not leave it running into
 * the next one.
 */
package se.dorviro.voip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import se.dorviro.voip.android.SipStateListener.SipStateEnum;
import se.dorviro.voip.android.alltelevoip.R;
import se.dorviro.voip.android.ui.DialerActivity;
import se.dorviro.voip.android.ui.Main;
import se.dorviro.voip.android.ui.Receiver;
import se.dorviro.voip.android.ui.RegisterService;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every state the engine reports, in order and with repeats; start polls it for the wanted
	 * state, and an assertion failure prints the whole list.
	 */
	private final ArrayList<SipStateEnum> states = new ArrayList<SipStateEnum>();
	/**
	 * Stays null in noServerIsOffline, which starts no SIPp; hence the null check in tearDown.
	 */
	private Sipp server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		TestSupport.reset();
	}

	/** Starts the engine with the account, then the app as the launcher does, and waits for the state. */
	private DialerActivity start(String password, SipStateEnum until) throws Exception {
		TestSupport.provision("alice", password, "localhost", "1001");
		// The listener is added before Main is built, so states reported while Main starts up are
		// also captured.
		Receiver.engine(app).addSipStateListener(states::add);
		Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		// Polls up to 100 times with 100 ms sleeps, about 10 seconds in all, idling the main
		// looper each round so work the engine posts to it gets run.
		for (int i = 0; i < 100 && !states.contains(until); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(states.toString(), states.contains(until));
		return dialer;
	}

	private int statusImage(DialerActivity dialer) {
		// Gives the resource id the status ImageView's drawable was created from, which the tests
		// compare with the online and offline keypad drawables.
		return shadowOf(((ImageView) dialer.findViewById(R.id.topStatusImageView)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void registersWithTheDigestAndTheDialerShowsOnline() throws Exception {
		server = Sipp.start("server.xml", "-set", "mode", "plain");
		DialerActivity dialer = start("secret", SipStateEnum.online);
		// An exit value of 0 means SIPp's scenario passed, so the REGISTER it checked must be in
		// its message log.
		assertEquals(0, server.waitFor());
		assertTrue(server.messages().contains("To: <sip:1001@localhost>"));
		assertTrue(server.messages().contains("username=\"alice\""));
		assertEquals(R.drawable.keypad_number_area_online, statusImage(dialer));
		assertTrue(dialer.findViewById(R.id.keypad_call).isEnabled());
	}

	@Test
	public void aWrongPasswordIsUnauthorized() throws Exception {
		server = Sipp.start("server.xml", "-set", "mode", "plain");
		DialerActivity dialer = start("wrong", SipStateEnum.unauthorized);
		assertTrue(server.messages().contains("403 Forbidden"));
		assertEquals(R.drawable.keypad_number_area_offline, statusImage(dialer));
		assertTrue(!dialer.findViewById(R.id.keypad_call).isEnabled());
	}

	@Test
	public void noServerIsOffline() throws Exception {
		start("secret", SipStateEnum.offline);
		assertTrue(!Receiver.mSipdroidEngine.isRegistered());
	}

	@Test
	public void theAlarmsRegisterAgainAndKeepTheBindingAlive() throws Exception {
		// With -m 2, SIPp runs the scenario for two calls instead of one, so it keeps waiting for
		// the traffic the alarms trigger after the first registration.
		server = Sipp.start("server.xml", "-set", "mode", "again", "-m", "2");
		start("secret", SipStateEnum.online);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// Each alarm's saved intent goes straight to its receiver, so the test does not wait for
		// the alarm time to pass.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) TestSupport.deliver(shadowOf(alarm.operation).getSavedIntent());
		assertEquals(0, server.waitFor());
		assertTrue(server.messages().contains("OPTIONS sip:localhost:5060"));
	}

	@Test
	public void stoppingTheServiceRemovesTheRegistration() throws Exception {
		server = Sipp.start("server.xml", "-set", "mode", "again");
		start("secret", SipStateEnum.online);
		// A fresh service instance is created and then destroyed, and SIPp must then see a
		// REGISTER carrying Expires: 0 to pass.
		ServiceController<RegisterService> service = Robolectric.buildService(RegisterService.class).create();
		service.destroy();
		assertEquals(0, server.waitFor());
		assertTrue(server.messages().contains("Expires: 0"));
	}

	@Test
	public void aMessageWaitingNotifyShowsTheCount() throws Exception {
		server = Sipp.start("server.xml", "-set", "mode", "mwi");
		start("secret", SipStateEnum.online);
		assertEquals(0, server.waitFor());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification appears only after the NOTIFY is handled, so this polls up to 50 times
		// at 100 ms; get(0) then reads the first one posted.
		for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(2, shadowOf(nm).getAllNotifications().get(0).number);
	}
}
