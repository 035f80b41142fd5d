/*
 * List screen of recent calls. Each resume reloads the records from Settings into a new
 * RecentsRecordArrayAdapter, and tapping a row dials that record's number through the engine.
 * Resume and pause also tell Main through activityIsStartingOrStopping, with true and false
 * respectively.
 */
package se.dorviro.voip.android.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.dorviro.voip.android.RecentsRecord;

public class RecentsListActivity extends ListActivity {

    /**
     * The same list handed to the adapter, so click positions index into it directly. It stays
     * null until the first resume.
     */
    ArrayList<RecentsRecord> _recents = null;
    Context _curContext = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
            super.onResume();

            // reloads the recents list.
            updateListAdapter();
            Main.activityIsStartingOrStopping(true);
    }

    @Override
    public void onPause() {
            super.onPause();
            Main.activityIsStartingOrStopping(false);
    }    
    
	public void updateListAdapter() {
		// A new adapter replaces the old one on every reload rather than updating it in place.
		_recents = Settings.getRecents(this);
		setListAdapter(new RecentsRecordArrayAdapter(this, _recents));
		onContentChanged();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Guards against a click arriving before updateListAdapter has filled the list.
    	if (_recents == null) return; // precondition
    	RecentsRecord recentsRecord = _recents.get(position);
    	String ph = recentsRecord.getPhoneNumber();
    	// The result is only logged; a failed call gives the user no feedback here.
    	boolean callRes = Receiver.mSipdroidEngine.call(ph, true);
    	Log.v("RecentsListActivity", "callRes: " + callRes);
    }	
}
