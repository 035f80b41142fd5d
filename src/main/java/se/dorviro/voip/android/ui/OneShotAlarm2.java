/*
 * Broadcast receiver that stops RegisterService when all four network preferences are off, and
 * starts it otherwise.
 */
package se.dorviro.voip.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class OneShotAlarm2 extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Each flag has its own default: wlan, 3g and edge count as on when unset, and vpn counts
        // as off. So with no stored preferences the service is started.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    ("wlan", true) &&
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    ("3g", true) &&
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    ("vpn", false) &&
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    ("edge", true)) {
                context.stopService(new Intent(context, RegisterService.class));
        }
        else {
                context.startService(new Intent(context, RegisterService.class));
        }
    }
}
