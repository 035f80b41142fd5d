package se.dorviro.voip.android.ui;

import android.content.Context;
import android.content.Intent;

/**
 * Handles the location updates that LoopLocation receives.
 */
public class OneShotLocation {

	public static void receive(Context context, Intent intent) {
	}
}
