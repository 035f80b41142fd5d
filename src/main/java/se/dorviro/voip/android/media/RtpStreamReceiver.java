package se.dorviro.voip.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import se.dorviro.voip.android.ui.Receiver;

/**
 * Receives the far party's RTP audio and plays it. The statistics are counted per call.
 */
public class RtpStreamReceiver {

	/** Packets received in order, lost, late, and lost after redundancy (counts). */
	public static double good, lost, late, loss;
	/** Jitter in samples. */
	public static double jitter;
	/** Samples per 1/8 ms: 1 at 8 kHz. */
	public static int mu = 1;
	/** Non-zero while no packet has arrived for a while. */
	public static int timeout;

	public static boolean isBluetoothAvailable() {
		if (Receiver.mContext == null) return false;
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		return am.isBluetoothScoAvailableOffCall() && am.isBluetoothA2dpOn();
	}

	/**
	 * Volume keys during a call: adjust the received audio's stream volume on key down.
	 */
	public static void adjust(int keyCode, boolean down) {
		if (!down || Receiver.mContext == null) return;
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}
}
