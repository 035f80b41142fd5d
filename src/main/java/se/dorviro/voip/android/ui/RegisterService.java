package se.dorviro.voip.android.ui;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Keeps the engine registered while it runs, and removes the registration when it stops. With
 * the wlan setting on it asks for location updates, which LoopLocation receives.
 */
public class RegisterService extends Service {

	private PendingIntent _location;

	@Override
	public void onCreate() {
		super.onCreate();
		Receiver.engine(this).register();
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wlan", true)) {
			_location = PendingIntent.getBroadcast(this, 0, new Intent(this, LoopLocation.class), PendingIntent.FLAG_MUTABLE);
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000, 3000, _location);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_location != null) ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_location);
		if (Receiver.mSipdroidEngine != null) Receiver.mSipdroidEngine.unregister();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
