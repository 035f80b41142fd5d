/*
 * Activity that turns the URI it was opened with into a telephone call placed through the system,
 * then closes at once. The static callPSTN uses Receiver.mContext, which onCreate sets if it is
 * still null.
 */
package se.dorviro.voip.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class PSTN extends Activity {
    static void callPSTN(String number) {
	    // Only the part after the first colon is dialed, so "sip:123" becomes "123". A string with
	    // no colon, or nothing after it, places no call.
	    if (number.indexOf(":") >= 0) {
		    number = number.substring(number.indexOf(":")+1);
		    if (!number.equals("")) {
		    	// The number is URI-decoded, and a plus sign is appended unless the "pref" setting
		    	// equals "PSTN". The default "ASK" therefore gets the plus.
		    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number) + (PreferenceManager.getDefaultSharedPreferences(Receiver.mContext).getString("pref", "ASK").equals("PSTN") ? "" : "+"), null));
		    	// NEW_TASK is needed because the stored context may not be an Activity.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	Receiver.mContext.startActivity(intent);
		    } 	
	    }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (Receiver.mContext == null) Receiver.mContext = this;
    	Intent intent = getIntent();
    	if (intent != null) {
    		Uri uri = intent.getData();
    		if (uri != null) {
    			callPSTN(uri.toString());
    		}
    	}
    	// finish runs whether or not a call was placed, so the activity never stays visible.
    	finish();
    }
}
