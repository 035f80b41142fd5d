package se.dorviro.voip.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OwnWifi extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Receiver.mContext == null) Receiver.mContext = context;
        // only switch wifi off while no call is active
        if (Receiver.call_state == Receiver.UA_STATE_IDLE) Receiver.enable_wifi(false);
    }
}
