/*
 * Tests the broadcast receivers by handing intents straight to them with TestSupport.deliver. The
 * network preferences in Settings drive a OneShotAlarm2 broadcast that starts or stops
 * RegisterService. While the service runs, location fixes and its own wifi alarm switch wifi on
 * and off, depending on Receiver.call_state. Receiver records phone, headset and dock state in its
 * static fields.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import se.dorviro.voip.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void theNetworkSettingsStartAndStopTheRegisterService() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Unchecking all four network preferences; the first broadcast recorded must be addressed
		// to OneShotAlarm2.
		for (String key : new String[] { "wlan", "3g", "vpn", "edge" }) ((CheckBoxPreference) settings.findPreference(key)).setChecked(false);
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(OneShotAlarm2.class.getName(), broadcast.getComponent().getClassName());
		// Delivered with all four network types off, it stops RegisterService.
		TestSupport.deliver(broadcast);
		assertEquals(RegisterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Written straight into the shared preferences, then the same broadcast is delivered
		// again, so the receiver's choice follows the preferences at delivery time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("3g", true).commit();
		TestSupport.deliver(broadcast);
		assertEquals(RegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void whileTheServiceRunsLocationFixesSwitchWifiOnUntilTheOwnWifiAlarm() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Creating the service registers location updates, whose pending intent targets
		// LoopLocation.
		ServiceController<RegisterService> service = Robolectric.buildService(RegisterService.class).create();
		// Copied so that the extra added below does not change the saved intent.
		Intent update = new Intent(shadowOf(shadowOf(lm).getLocationUpdatePendingIntents().get(0)).getSavedIntent());
		assertEquals(LoopLocation.class.getName(), update.getComponent().getClassName());

		wifi.setWifiEnabled(false);
		// With no location extra, wifi stays off; with a network fix attached, it is switched on.
		TestSupport.deliver(update);
		assertTrue(!wifi.isWifiEnabled());
		TestSupport.deliver(update.putExtra(LocationManager.KEY_LOCATION_CHANGED, new Location(LocationManager.NETWORK_PROVIDER)));
		assertTrue(wifi.isWifiEnabled());

		// The alarm the service scheduled, delivered directly rather than waiting for it to fire.
		Intent ownWifi = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// With call_state 3, the alarm leaves wifi on; with 0, it switches wifi off.
		Receiver.call_state = 3;
		TestSupport.deliver(ownWifi);
		assertTrue(wifi.isWifiEnabled());
		Receiver.call_state = 0;
		TestSupport.deliver(ownWifi);
		assertTrue(!wifi.isWifiEnabled());

		// Destroying the service removes the location update registration.
		service.destroy();
		assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
	}

	@Test
	public void theReceiverFollowsThePhoneTheHeadsetAndTheDock() throws Exception {
		// The intents name Receiver explicitly so deliver can construct it; each one sets the
		// static field checked below.
		TestSupport.deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(app, Receiver.class)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		TestSupport.deliver(new Intent(Intent.ACTION_HEADSET_PLUG).setClass(app, Receiver.class).putExtra("state", 1));
		TestSupport.deliver(new Intent(Intent.ACTION_DOCK_EVENT).setClass(app, Receiver.class).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertEquals(TelephonyManager.EXTRA_STATE_OFFHOOK, Receiver.pstn_state);
		assertEquals(1, Receiver.headset);
		assertEquals(Intent.EXTRA_DOCK_STATE_CAR, Receiver.docked);
	}
}
