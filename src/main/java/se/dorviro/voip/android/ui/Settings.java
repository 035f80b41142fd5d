/*
 * Runs the More tab's preference screen and offers static helpers over the default shared
 * preferences. While the screen is in the foreground, a change to any of the four network toggles
 * sends a broadcast to OneShotAlarm2. provision writes the account and then starts or restarts the
 * engine, and isProvisioned decides whether Main sends the user to the portal. Recents live as a
 * single JSON array string: addRecent appends oldest first, getRecents reads it back reversed.
 */
package se.dorviro.voip.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import se.dorviro.voip.android.RecentsRecord;
import se.dorviro.voip.android.SipdroidEngine;
import se.dorviro.voip.android.alltelevoip.R;

/**
 * The More tab: the settings screen. Also keeps the account, the recents and the portal's web
 * credentials in the default shared preferences.
 */
public class Settings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Key names in the default preferences; the tests read them too, and renaming one orphans
	 * values already stored under the old name.
	 */
	public static final String PREF_USERNAME = "username";
	public static final String PREF_PASSWORD = "password";
	public static final String PREF_SERVER = "server";
	public static final String PREF_VOIP_ID = "voip_id";
	public static final String PREF_EARGAIN = "eargain";
	/**
	 * A string because getEarGain parses the stored string with Float.parseFloat.
	 */
	public static final String DEFAULT_EARGAIN = "0.25";
	private static final String PREF_RECENTS = "recents";
	private static final String PREF_WEB_USERNAME = "web_username";
	private static final String PREF_WEB_PASSWORD = "web_password";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Entries and entry values pair up by index, so SIP, PSTN and ASK must stay in the same
		// order in both arrays.
		ListPreference pref = (ListPreference) findPreference("pref");
		pref.setEntries(new CharSequence[] { getString(R.string.sip_name), getString(R.string.pstn_name), getString(R.string.dialog_default) });
		pref.setEntryValues(new CharSequence[] { "SIP", "PSTN", "ASK" });
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so network toggles broadcast only while
		// this screen is showing.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("wlan") || key.equals("3g") || key.equals("vpn") || key.equals("edge")) {
			// An explicit broadcast to OneShotAlarm2, sent for each changed network key.
			sendBroadcast(new Intent(this, OneShotAlarm2.class));
		}
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isProvisioned(Context context) {
		// Missing keys read as "", so a fresh install is unprovisioned; the password and voip id
		// are not checked.
		return prefs(context).getString(PREF_USERNAME, "").length() > 0
				&& prefs(context).getString(PREF_SERVER, "").length() > 0;
	}

	/**
	 * Stores the account that the provisioning link brought, and (re)starts the engine with it.
	 */
	public static void provision(Context context, String username, String password, String server, String voip_id) {
		// commit writes synchronously, so all four values are stored before the engine is started
		// below.
		prefs(context).edit()
				.putString(PREF_USERNAME, username)
				.putString(PREF_PASSWORD, password)
				.putString(PREF_SERVER, server)
				.putString(PREF_VOIP_ID, voip_id)
				.commit();
		// With no engine yet, Receiver.engine makes and starts one and stores the context;
		// otherwise the existing engine's startEngine runs again.
		SipdroidEngine engine = Receiver.mSipdroidEngine;
		if (engine == null) Receiver.engine(context);
		else engine.startEngine();
	}

	public static float getEarGain() {
		// Needs Receiver.mContext set; the default "0.25" gives 0.25f, and a stored string that is
		// not a number throws NumberFormatException.
		return Float.parseFloat(prefs(Receiver.mContext).getString(PREF_EARGAIN, DEFAULT_EARGAIN));
	}

	/**
	 * The stored call records, newest first.
	 */
	public static ArrayList<RecentsRecord> getRecents(Context context) {
		ArrayList<RecentsRecord> recents = new ArrayList<RecentsRecord>();
		try {
			// A missing key reads as "[]", giving an empty list.
			JSONArray stored = new JSONArray(prefs(context).getString(PREF_RECENTS, "[]"));
			// Walks from the last index down, so stored [A, B, C] comes back as [C, B, A]; on bad
			// JSON the error is logged and the records built before it are returned.
			for (int i = stored.length() - 1; i >= 0; i--) {
				recents.add(new RecentsRecord(context, stored.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e("Settings.getRecents", e.toString());
		}
		return recents;
	}

	/**
	 * Appends a call record; getRecents lists it first.
	 */
	public static synchronized void addRecent(Context context, RecentsRecord record) {
		// Read, append and write form one step; the class lock stops two concurrent adds from
		// reading the same array and losing one record.
		try {
			JSONArray stored = new JSONArray(prefs(context).getString(PREF_RECENTS, "[]"));
			stored.put(record.toJSONObject());
			prefs(context).edit().putString(PREF_RECENTS, stored.toString()).commit();
		} catch (JSONException e) {
			Log.e("Settings.addRecent", e.toString());
		}
	}

	public static HashMap<String, String> getWebCredentials(Context context) {
		HashMap<String, String> credentials = new HashMap<String, String>();
		// Each value is null when nothing was saved; callers look them up under "userName" and
		// "password".
		credentials.put("userName", prefs(context).getString(PREF_WEB_USERNAME, null));
		credentials.put("password", prefs(context).getString(PREF_WEB_PASSWORD, null));
		return credentials;
	}

	public static void saveWebCredentials(Context context, String userName, String password) {
		prefs(context).edit().putString(PREF_WEB_USERNAME, userName).putString(PREF_WEB_PASSWORD, password).commit();
	}
}
