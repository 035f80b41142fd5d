package se.dorviro.voip.android.ui;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import se.dorviro.voip.android.Config;
import se.dorviro.voip.android.alltelevoip.R;

/**
 * The launcher: starts the engine and shows the Dialer, Recents, Contacts and More tabs. Without
 * a provisioned account it sends the user to the provisioning portal instead.
 */
public class Main extends TabActivity {

	/** True while one of the tab activities is in the foreground. */
	private static boolean _activityActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Receiver.engine(this);

		if (!Settings.isProvisioned(this)) {
			Toast.makeText(this, R.string.unprovisioned_app, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, WebViewController.class).setData(Uri.parse(Config.PROVISIONING_URL)));
			if (Config.KILL_UNINITILIZED_APPLICATION) {
				finish();
				return;
			}
		}

		requestPermissions(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS }, 0);
		setContentView(R.layout.main_view);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "dialer", R.string.tab_dialer, R.drawable.tab_dial, DialerActivity.class);
		addTab(tabHost, "recents", R.string.tab_recents, R.drawable.tab_recents, RecentsListActivity.class);
		addTab(tabHost, "contacts", R.string.tab_contacts, R.drawable.tab_contacts, ContactsListActivity.class);
		addTab(tabHost, "more", R.string.tab_more, R.drawable.tab_more, Settings.class);
	}

	private void addTab(TabHost tabHost, String tag, int label, int icon, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label), getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}

	public static void activityIsStartingOrStopping(boolean starting) {
		_activityActive = starting;
	}

	/**
	 * The wifi MAC address that identifies this device to the portal, or null when unknown.
	 */
	public static String getDeviceId_2() {
		if (Receiver.mContext == null) return null;
		WifiManager wm = (WifiManager) Receiver.mContext.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
	}
}
