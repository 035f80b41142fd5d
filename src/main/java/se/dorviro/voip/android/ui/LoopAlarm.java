/*
 * On each broadcast it gets the SIP engine through Receiver.engine and calls its keepAlive method.
 */
package se.dorviro.voip.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoopAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Receiver.engine(context).keepAlive();
	}
}
