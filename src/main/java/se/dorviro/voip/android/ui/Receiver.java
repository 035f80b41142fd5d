/*
 * Keeps app-wide static state: one engine, made and started lazily by engine(), the first context
 * seen, the call state and the latest phone, headset and dock states taken from broadcasts. The
 * helpers below all use the stored context to reach the call screen, the ringtone, wifi and
 * alarms, so engine() or onReceive must have stored one before they run; alarm alone returns
 * quietly when none is stored.
 */
package se.dorviro.voip.android.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import se.dorviro.voip.android.SipdroidEngine;
import se.dorviro.voip.android.phone.Call;
import se.dorviro.voip.android.phone.Connection;

/**
 * Holds the engine and the call state for the whole app, and follows the phone's own call state,
 * the headset and the dock.
 */
public class Receiver extends BroadcastReceiver {

	/**
	 * The values of call_state; the tests compare call_state with these raw numbers, so
	 * renumbering them breaks those assertions.
	 */
	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_INCOMING_CALL = 1;
	public static final int UA_STATE_OUTGOING_CALL = 2;
	public static final int UA_STATE_INCALL = 3;
	public static final int UA_STATE_HOLD = 4;

	/**
	 * Set by the first of engine, onReceive or OneShotLocation to run, and never replaced after
	 * that.
	 */
	public static Context mContext;
	public static SipdroidEngine mSipdroidEngine;
	public static int call_state = UA_STATE_IDLE;
	/** Why the last call ended (a SIP status code), -1 when none. */
	public static int call_end_reason = -1;
	/** The phone's own call state (TelephonyManager.EXTRA_STATE_*), null until known. */
	public static String pstn_state;
	/**
	 * SystemClock.elapsedRealtime in milliseconds when pstn_state last changed.
	 */
	public static long pstn_time;
	/**
	 * The "state" extra of the last headset plug broadcast, -1 until one arrives or when it lacks
	 * the extra; docked follows the dock broadcast the same way.
	 */
	public static int headset = -1;
	public static int docked = -1;
	public static Call ccCall;
	public static Connection ccConn;
	/**
	 * Kept so that stopRingtone can stop the tone that startRingtone began; null when none is
	 * playing.
	 */
	private static Ringtone ringtone;

	/**
	 * Synchronized so that two threads calling at once cannot make two engines; startEngine runs
	 * only for the engine made here, and later calls return that same engine.
	 */
	public static synchronized SipdroidEngine engine(Context context) {
		if (mContext == null) mContext = context;
		if (mSipdroidEngine == null) {
			mSipdroidEngine = new SipdroidEngine();
			mSipdroidEngine.startEngine();
		}
		return mSipdroidEngine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mContext == null) mContext = context;
		String action = intent.getAction();
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			// Null when the broadcast carries no state extra.
			pstn_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			pstn_time = SystemClock.elapsedRealtime();
		} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
			headset = intent.getIntExtra("state", -1);
		} else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
			docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
		}
	}

	public static Intent createHomeIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK lets a non-activity context start the home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Brings the call screen to the front.
	 */
	public static void moveTop() {
		Intent intent = new Intent(mContext, CallView.class);
		// REORDER_TO_FRONT raises a CallView already in the task instead of stacking a second one;
		// NEW_TASK is needed because mContext can be a service or receiver context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mContext.startActivity(intent);
	}

	public static void startRingtone() {
		ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// getRingtone can return null when no ringtone resolves, and then nothing plays.
		if (ringtone != null) ringtone.play();
	}

	public static void stopRingtone() {
		if (ringtone != null) ringtone.stop();
		// Cleared so that a second stop does nothing.
		ringtone = null;
	}

	public static void enable_wifi(boolean enable) {
		((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enable);
	}

	/**
	 * Sets the receiver's alarm to go off in this many seconds; 0 cancels it.
	 */
	public static void alarm(int seconds, Class<?> receiver) {
		if (mContext == null) return;
		// Request code 0 and an intent naming only the receiver class give the same PendingIntent
		// on every call for that class, so the cancel below removes its earlier alarm; each call
		// replaces the last, e.g. alarm(60, OwnWifi.class) fires 60000 ms from now and alarm(0,
		// OwnWifi.class) only cancels.
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, receiver), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// The 1000L makes the product long so large seconds cannot overflow int;
		// ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device to deliver.
		if (seconds > 0) am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, sender);
	}
}
