/*
 * Shows the device address book as a list of contact names and lets the user call one of a
 * contact's numbers. Each onResume refreshes the address book and rebuilds both
 * _addressBookRecords and the list adapter from the same records, in the key order of the TreeMap
 * returned by getNameRecords, so a list position points at the same record in both. A click opens
 * a dialog listing that contact's numbers, and picking one passes it to
 * Receiver.mSipdroidEngine.call. The static _selectedContactPhoneNumbers carries the clicked
 * contact's numbers from onListItemClick into the dialog's item listener.
 */
package se.dorviro.voip.android.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import se.dorviro.voip.android.AddressBook;
import se.dorviro.voip.android.AddressBook.AddressBookRecord;
import se.dorviro.voip.android.AddressBook.PhoneNumber;
import se.dorviro.voip.android.alltelevoip.R;

public class ContactsListActivity extends ListActivity {
    
	/**
	 * Numbers of the most recently clicked contact; the dialog listener reads it by the index of
	 * the chosen item, so its order must match the dialog's item array.
	 */
	private static ArrayList<PhoneNumber> _selectedContactPhoneNumbers = null;
	/**
	 * Records in display order, the same order as the adapter's name strings; null until the first
	 * onResume.
	 */
	private ArrayList<AddressBookRecord> _addressBookRecords = null;
	private Context _curContext = null;
	private String _curCallPrefValue = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		 //Update list for eventual new/removed contacts
		if(_curContext == null) {
			_curContext = this;
		}
		
		// Rebuilt on every resume so contacts added or removed while the screen was hidden appear
		// in the list.
		updateListAdapter() ;
		
		// Called with true here and with false in onPause, so every resume is paired with a pause.
		Main.activityIsStartingOrStopping(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Main.activityIsStartingOrStopping(false);
		
	}
	
	public void updateListAdapter() {
		AddressBook curAddressBook = AddressBook.getInstance(_curContext);
		curAddressBook.refresh();
		
		TreeMap<String, AddressBookRecord> addressBookRecordsMap = curAddressBook.getNameRecords();
		// Filled in TreeMap key order, e.g. keys "Anna" and "Bo" give [Anna's record, Bo's
		// record].
		_addressBookRecords = new ArrayList<AddressBookRecord>(addressBookRecordsMap.size());
		
		for (String addressBookRecordKey: addressBookRecordsMap.keySet()) {
			_addressBookRecords.add(addressBookRecordsMap.get(addressBookRecordKey));
		}
		
		AddressBookRecordArrayAdapter listAdapter = new AddressBookRecordArrayAdapter(this, _addressBookRecords);

	    // Set the ListView adapter
	    setListAdapter(listAdapter);
	    
	    // Runs after the adapter is set so the activity picks up its list content again.
	    onContentChanged();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		// Clicks that arrive before the first onResume find no records and are ignored.
		if(_addressBookRecords != null) {
			AddressBookRecord selectedRecord = _addressBookRecords.get(position);

			ArrayList<PhoneNumber> phoneNumbersList = selectedRecord.getPhoneNumbers();
			_selectedContactPhoneNumbers = phoneNumbersList;
			
			// One dialog item per number, formatted as "number - title", e.g. "0701234 - mobile",
			// in the same order as phoneNumbersList.
			CharSequence[] phoneNumbers = new CharSequence[phoneNumbersList.size()];
			
			int i = 0;
			for (PhoneNumber phoNum: phoneNumbersList) {
				phoneNumbers[i++] = phoNum.getPhoneNumber()+" - "+phoNum.getTitle(); 
			}
						
			new AlertDialog.Builder(this)
			.setItems(phoneNumbers,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int index) {
	            	// The dialog index selects the number at the same position in the stored list;
	            	// only the number is passed, not the title.
	            	boolean callRes =  Receiver.mSipdroidEngine.call(_selectedContactPhoneNumbers.get(index).getPhoneNumber(), true);
	            	Log.v("RecentsListActivity", "callRes: "+callRes);
	            } 
	        	}
			)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            }
	        })
		    .show();
		}
	}
	
	/**
	 * Feeds the contact names to the ListView, drawing each row from the address_book_row layout.
	 */
	private static class AddressBookRecordArrayAdapter extends ArrayAdapter<String> {
		private Context _context = null;
		/**
		 * Static, so each new adapter overwrites the names that getView of every adapter reads.
		 */
		private static String[] _records = null;
		
		public AddressBookRecordArrayAdapter(Context context, ArrayList<AddressBookRecord> records) {
			super(context, R.layout.recents_row, R.id.nameTextView, getRecordsStringArray(records));
			
			if(_context == null) {
				_context = context;
			}
			_records = getRecordsStringArray(records); 
		}
		
		private static String[] getRecordsStringArray(ArrayList<AddressBookRecord> records) {
			String[] items = null;
			// Null or empty input gives an empty array, so the list shows no rows instead of
			// failing; otherwise names keep the list order.
			if(records == null || records.size() == 0) {
				items = new String[]{};
			}
			else {
				 items = new String[records.size()];
				for (int i=0 ; i<records.size() ; ++i) {
				    items[i] = records.get(i).getName();
				}
			}
				
			
			return items;
		}
		
		@Override
		public View getView(int idx, View convertView, ViewGroup parent) {
			 LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     // A new row is inflated on every call and convertView is not reused.
		     View rowView = inflater.inflate(R.layout.address_book_row, parent, false);
		    TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
		    // idx is the list position, which lines up with _addressBookRecords because both come
		    // from the same list.
		    String curRecord = _records[idx];
		    nameTextView.setText(curRecord);
		    
		    return rowView;
		}
	}
	
	
}
