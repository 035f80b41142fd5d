/*
 * Broadcast receiver that, on any broadcast, calls expire() on the engine that Receiver returns
 * for the context.
 */
package se.dorviro.voip.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OneShotAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Receiver.engine(context).expire();
    }
}
