package se.dorviro.voip.android.ui;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * A location fix switches wifi on, so the phone finds its own network; the OwnWifi alarm switches
 * it off again if no call is active by then.
 */
public class OneShotLocation {

	public static final int OWN_WIFI_TIME = 60;

	public static void receive(Context context, Intent intent) {
		if (Receiver.mContext == null) Receiver.mContext = context;
		if (intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) != null) {
			Receiver.enable_wifi(true);
			Receiver.alarm(OWN_WIFI_TIME, OwnWifi.class);
		}
	}
}
