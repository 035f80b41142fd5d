/*
 * Holds one call-history entry: a cleaned-up number, a call kind and an epoch-millisecond time,
 * with a display name resolved from AddressBook at construction. Entries are built either from
 * live call data or from a JSONObject. toJSONObject writes the same three keys the JSON
 * constructor reads, so the contact name is never stored and is looked up again on load.
 */
package se.dorviro.voip.android;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentsRecord {
	
	String _phoneNumber= null;
	
	/**
	 * Values stored in _kind; the field starts at -1 until a constructor sets it.
	 */
	public static final int kind_INCOMING_CALL= 1;
	public static final int kind_OUTGOING_CALL= 2;
	public static final int kind_MISSED_CALL  = 3;

	int _kind= -1;
	Long _timeStamp= null;
	Context _context= null;
	String _contactName;
	
	//***********************************************************************
	public RecentsRecord(Context context, String phoneNumber, int kind, Time timeStamp) {
		
		_context= context;
		
		_phoneNumber= phoneNumber.toString();
		
		// strip a trailing "<sip:...>" part and quotes from a display-name address
		if(_phoneNumber != null) {
			// Keeps the text before the first "<", so "\"Office\" <sip:100@host>" becomes "Office
			// " after quote removal, trailing space kept; a string that starts with "<" becomes
			// empty.
			String[] split= _phoneNumber.split("<");
			if(split.length > 1) {
				_phoneNumber= split[0];
			}
			_phoneNumber= _phoneNumber.replaceAll("\"", "");
		}
		
		_kind= kind;
		
		if(timeStamp == null) {
			timeStamp= new Time();
			timeStamp.setToNow();
		}
		// Epoch milliseconds; a null timeStamp was replaced with the current time just above.
		_timeStamp= timeStamp.toMillis(false);
		
		AddressBook ab= AddressBook.getInstance(context);
		AddressBook.AddressBookRecord tmpRecord= ab.getRecordForNumber(_phoneNumber);
		// Falls back to the number when there is no record, or when its name is null or empty.
		if(tmpRecord != null && tmpRecord.getName() != null && tmpRecord.getName().length() > 0) {
			_contactName= tmpRecord.getName();
		} else {
			_contactName= _phoneNumber;
		}
	}
	//***********************************************************************
	public RecentsRecord(Context context, JSONObject jsonObject) throws JSONException {
		
		Log.d("RecentsRecord, constructor fromJson", "" + jsonObject.toString());
		
		// Read as stored, without the cleanup done by the other constructor; a missing key throws
		// JSONException, and this constructor keeps no context.
		_phoneNumber= jsonObject.getString("phoneNumber");
		_kind= jsonObject.getInt("kind");
		_timeStamp= jsonObject.getLong("timeStamp");
		
		AddressBook ab= AddressBook.getInstance(context);
		AddressBook.AddressBookRecord tmpRecord= ab.getRecordForNumber(_phoneNumber);
		if(tmpRecord != null && tmpRecord.getName() != null && tmpRecord.getName().length() > 0) {
			_contactName= tmpRecord.getName();
		} else {
			_contactName= _phoneNumber;
		}
	}
	//***********************************************************************
	public String getPhoneNumber() {
		return _phoneNumber.toString();
	}
	//***********************************************************************
	public int getKind() {
		return _kind;
	}
	//***********************************************************************
	public String getTimeStamp() {
		
		Time tmp= new Time();
		tmp.set(_timeStamp);
		
		// Date and time in the default time zone, on two lines.
		return tmp.format("%Y-%m-%d\n%H:%M:%S");
	}
	//***********************************************************************
	public String getContactName() {
		return _contactName;
	}
	//***********************************************************************
	public String getRecordName() {
		
		String result= null;
		
		AddressBook ab= AddressBook.getInstance(_context);
		// Looked up again on each call, so unlike getContactName it follows address book changes,
		// and it returns null rather than the number when nothing matches.
		AddressBook.AddressBookRecord tmpRecord= ab.getRecordForNumber(_phoneNumber);
		
		if(tmpRecord != null) {
			result= tmpRecord.getName();
		}
		
		return result;
	}
	//***********************************************************************
	public JSONObject toJSONObject() throws JSONException {
		
		JSONObject result= new JSONObject();
		
		result.put("phoneNumber", _phoneNumber.toString());
		result.put("kind", _kind);
		result.put("timeStamp", _timeStamp);
		
		return result;
	}
	//***********************************************************************
	@Override
	public String toString() {
		
		return _contactName.toString();
	}
	//***********************************************************************
	
}
