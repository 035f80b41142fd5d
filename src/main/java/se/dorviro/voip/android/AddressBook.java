/*
 * Keeps one app-wide snapshot of the device contacts that have phone numbers, indexed two ways: by
 * display name in a sorted map and by normalized number in a hash map. getInstance builds the
 * instance on first use, and building it runs refresh, which queries the contacts provider, then
 * each contact's phone rows, and swaps in both new maps at the end. Number lookups pass through
 * normalizeNumber, the same function that keys the number map, so differently formatted forms of
 * one number reach the same record. Lists and maps handed out are new containers over the same
 * record objects.
 */
package se.dorviro.voip.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import se.dorviro.voip.android.alltelevoip.R;

public class AddressBook {

	/**
	 * Single shared instance, created once by getInstance; refresh replaces its maps but never the
	 * instance itself.
	 */
	private static AddressBook _instance = null;
	/**
	 * Context from the call that created the instance; used for the content resolver and for the
	 * localized number-type labels.
	 */
	private Context _context = null;

	/**
	 * Contacts keyed by display name in String order; a later contact with the same name replaces
	 * an earlier one.
	 */
	private TreeMap<String, AddressBookRecord> _nameRecords = null;
	/**
	 * Contacts keyed by the normalized form of each of their numbers, so one record can sit under
	 * several keys; when two contacts share a number, the one loaded last wins.
	 */
	private HashMap<String, AddressBookRecord> _numberRecords = null;

	private AddressBook() {
	}

	// Constructor for AddressBook, loads address book from the default system
	// address book
	private AddressBook(Context context) {
		_context = context;
		_nameRecords = new TreeMap<String, AddressBookRecord>();
		_numberRecords = new HashMap<String, AddressBookRecord>();
		refresh();
	}

	/**
	 * Only the call that creates the instance uses its context argument; later calls return the
	 * same object and ignore it. Creation runs refresh, so the first call queries the contacts
	 * provider on the calling thread.
	 */
	public static AddressBook getInstance(Context context) {
		if (_instance == null) {
			// Get the lock
			synchronized (AddressBook.class) {
				if (_instance == null) {
					// In case multiple threads passed the above condition,
					// only let
					// them enter here one by one
					_instance = new AddressBook(context);
				}
			}

		}
		return _instance;
	}

	public void refresh() {
		loadAddressBook();
	}

	/**
	 * The argument is normalized the way the map keys were built, so "08-123 45 67" and
	 * "+4681234567" both look up "+4681234567"; null comes back when no contact has the number.
	 */
	public AddressBookRecord getRecordForNumber(String phoneNumber) {
		String s = normalizeNumber(phoneNumber);
		return _numberRecords.get(s);
	}

	public AddressBookRecord getRecordForName(String name) {
		return _nameRecords.get(name);
	}

	/**
	 * Callers may change the returned map without touching the snapshot, but the records inside
	 * are the stored ones.
	 */
	public TreeMap<String, AddressBookRecord> getNameRecords() {
		return new TreeMap<String, AddressBookRecord>(_nameRecords);
	}

	// Method that tries to retrieve data from the device address book
	private void loadAddressBook() {

		// Both maps are filled locally and assigned to the fields only after the whole load, so
		// the fields never point to half-filled maps.
		TreeMap<String, AddressBookRecord> tmpNameRecords = new TreeMap<String, AddressBook.AddressBookRecord>();
		HashMap<String, AddressBookRecord> tmpNumberRecords = new HashMap<String, AddressBook.AddressBookRecord>();

		/*
		 * Load the address book from device
		 */
		ContentResolver cr = _context.getContentResolver();
		// Contacts come back ordered by display name; a second query per contact then fetches its
		// phone rows by contact id.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, ContactsContract.Contacts.DISPLAY_NAME);

		// Check if the retrieved information is meaningful
		if (cur.getCount() > 0) {
			// Move through all records in the result
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur
						.getString(cur
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();

				// Check if the current record has a phone number
				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

					// Load the phone numbers
					Cursor pCur = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { id }, null);

					// Each phone row becomes one PhoneNumber carrying a localized label chosen
					// from its type.
					while (pCur.moveToNext()) {

						String phoneNumber = pCur
								.getString(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						String numberTitle = "";
						// Several types share a label: home fax uses the home label, work fax the
						// work label, work pager the pager label and company main the main label;
						// custom and any type not listed get the custom label.
						switch (pCur.getInt(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {

						// Phone Numbers
						case (ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_ASSISTANT);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_CALLBACK);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_CAR):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_CAR);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_MAIN);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_HOME):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_HOME);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_HOME);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_CUSTOM);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_MAIN):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_MAIN);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_MOBILE);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_MMS):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_MMS);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_OTHER_FAX);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_OTHER):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_OTHER);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_PAGER):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_PAGER);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_PAGER);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_RADIO):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_RADIO);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_TELEX):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_TELEX);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_TTY_TDD);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_WORK):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_WORK);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_WORK);
							break;

						case (ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_WORK_MOBILE);
							break;
						case (ContactsContract.CommonDataKinds.Phone.TYPE_ISDN):
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_ISDN);
							break;
						default:
							numberTitle = _context
									.getString(R.string.NUMBER_TYPE_CUSTOM);
							break;
						}

						PhoneNumber pObj = new PhoneNumber(phoneNumber,
								numberTitle);
						phoneNumbers.add(pObj);
					}

					pCur.close();

					// Only contacts that report a phone number get a record; the rest appear in
					// neither map.
					AddressBookRecord tmpRecord = new AddressBookRecord(name,
							phoneNumbers);
					tmpNameRecords.put(name, tmpRecord);

					// Each number is keyed by its normalized form, the same form
					// getRecordForNumber looks up.
					for (PhoneNumber number : phoneNumbers)
						tmpNumberRecords.put(number.getNormalizedPhoneNumber(),
								tmpRecord);
				} // IF Phone Number > 0
			} // while next
		} // If Count > 0
		cur.close();

		_nameRecords = tmpNameRecords;
		_numberRecords = tmpNumberRecords;
	}

	// A contact with its name and phone numbers
	public class AddressBookRecord {

		private String _contactName = null;
		private ArrayList<PhoneNumber> _phoneNumbers = null;

		/**
		 * Each PhoneNumber is copied via clone, so later changes to the caller's list or its
		 * objects don't reach this record; a null list gives an empty one.
		 */
		public AddressBookRecord(String contactName,
				ArrayList<PhoneNumber> phoneNumbers) {
			_contactName = contactName.toString();

			if (phoneNumbers != null)
				_phoneNumbers = clonePhoneNumbers(phoneNumbers);
			else
				_phoneNumbers = new ArrayList<PhoneNumber>();
		}

		/**
		 * Normalizing a value that is already normalized leaves it unchanged, since it then starts
		 * with '+' or is at most five characters, so the comparison below is against each stored
		 * number's normalized form.
		 */
		public boolean numberMatchesContact(String phoneNumber) {
			String s = normalizeNumber(phoneNumber);
			PhoneNumber argPhoneNumberObj = new PhoneNumber(s);

			// PhoneNumber only overloads equals, so compare explicitly
			for (PhoneNumber number : _phoneNumbers) {
				if (number.equals(argPhoneNumberObj))
					return true;
			}
			return false;
		}

		public String getName() {
			return (_contactName == null) ? "" : _contactName.toString();
		}

		/**
		 * The returned list is new, but its PhoneNumber objects are the stored ones.
		 */
		public ArrayList<PhoneNumber> getPhoneNumbers() {
			return new ArrayList<PhoneNumber>(_phoneNumbers);
		}

		public ArrayList<PhoneNumber> clonePhoneNumbers(
				ArrayList<PhoneNumber> phoneNumbers) {
			// Presized to the input; every element is a fresh PhoneNumber with the same raw number
			// and title.
			ArrayList<PhoneNumber> result = new ArrayList<PhoneNumber>(
					phoneNumbers.size());
			for (PhoneNumber phoneNumber : phoneNumbers) {
				result.add(phoneNumber.clone());
			}

			return result;
		}

		/**
		 * Equal when both have the same class, the same name and the same count of numbers, and
		 * every number here matches some number in the other list by normalized form, in any
		 * order; "08-123 45 67" and "+4681234567" count as one number.
		 */
		public boolean equals(AddressBookRecord argAddressBookRecord) {
			boolean result = true;

			result = result
					&& (argAddressBookRecord.getClass() == this.getClass());
			result = result
					&& argAddressBookRecord.getName().equals(_contactName);
			result = result
					&& (argAddressBookRecord.getPhoneNumbers().size() == _phoneNumbers
							.size());

			// Every internal phone number must be found in the parameter's
			// phone number list
			if (result) {
				ArrayList<PhoneNumber> argPhoneNumbers = argAddressBookRecord
						.getPhoneNumbers();
				boolean allMatch = true;

				for (PhoneNumber phoneNumber : _phoneNumbers) {
					boolean match = false;

					for (PhoneNumber argPhoneNumber : argPhoneNumbers) {
						if (phoneNumber.equals(argPhoneNumber)) {
							match = true;
							break;
						}
					}
					// Scanning stops at the first number that has no counterpart in the other
					// list.
					allMatch = (allMatch && match) ? true : false;
					if (!allMatch)
						break;
				}
				result = result && allMatch;
			}

			return result;
		}

		/**
		 * The constructor clones the numbers again, so the copy shares no PhoneNumber objects with
		 * this record.
		 */
		public AddressBookRecord clone() {
			return new AddressBookRecord(_contactName, _phoneNumbers);
		}
	}

	/**
	 * A number as read from the contacts provider, its label, and a lazily computed normalized
	 * form that all comparisons use.
	 */
	public class PhoneNumber {
		String _rawPhoneNumber = null;
		/**
		 * Filled by the first getNormalizedPhoneNumber call and reused afterwards.
		 */
		String _normalizedPhoneNumber = null;
		String _numberTitle = null;

		public PhoneNumber(String phoneNumber) {
			_rawPhoneNumber = phoneNumber.toString();
			_numberTitle = "";
		}

		public PhoneNumber(String phoneNumber, String title) {
			_rawPhoneNumber = phoneNumber.toString();
			// A null title is stored as the literal text "NULL"; the one-argument constructor
			// stores an empty title instead.
			_numberTitle = (title == null) ? "NULL" : title.toString();
		}

		public String getPhoneNumber() {
			return _rawPhoneNumber.toString();
		}

		/**
		 * normalizeNumber runs once per object and its result is cached; raw "070-123 45 67"
		 * strips to "0701234567" and caches "+46701234567".
		 */
		public String getNormalizedPhoneNumber() {
			if (_normalizedPhoneNumber == null) {
				_normalizedPhoneNumber = normalizeNumber(_rawPhoneNumber);
				if (_normalizedPhoneNumber.equals(_rawPhoneNumber))
					_normalizedPhoneNumber = _rawPhoneNumber;
			}

			return _normalizedPhoneNumber.toString();
		}

		public String getTitle() {
			return _numberTitle.toString();
		}

		/**
		 * Differently formatted copies of one number compare equal because only normalized forms
		 * are compared.
		 */
		public boolean equals(PhoneNumber argPhoneNumber) {
			boolean result = false;

			if ((argPhoneNumber == this)
					|| (this.getNormalizedPhoneNumber()
							.equals(argPhoneNumber.getNormalizedPhoneNumber())))
				result = true;
			return result;
		}

		/**
		 * Raw number and title are kept; the copy recomputes its normalized form on demand.
		 */
		public PhoneNumber clone() {
			return new PhoneNumber(_rawPhoneNumber, _numberTitle);
		}
	}

	/**
	 * Strips spaces, parentheses, dots, slashes and hyphens, then: null gives an empty string;
	 * five characters or fewer, or a leading '+', stay as they are; a leading "00" becomes '+'; a
	 * single leading '0' becomes "+46"; anything else just gets '+' in front. E.g. "08-123 45 67"
	 * becomes "081234567" then "+4681234567", "0044 20 7946" becomes "+44207946", and "112" stays
	 * "112".
	 */
	public static String normalizeNumber(String phoneNumber) {

		// Operator specific normalization, only applied to numbers with more
		// than 5 digits
		String result = "";

		// Formatting characters, as in "08-123 45 67", are not part of the number
		if (phoneNumber != null)
			phoneNumber = phoneNumber.replaceAll("[\\s()./-]", "");

		// The length test comes before any charAt, so charAt(1) is only reached with six or more
		// characters, and a string left empty by stripping is returned empty.
		if (phoneNumber == null)
			result = "";
		else if ((phoneNumber.length() <= 5)
				|| (phoneNumber.charAt(0) == '+'))
			result = phoneNumber;
		else if (phoneNumber.charAt(0) == '0') {
			if (phoneNumber.charAt(1) == '0')
				result = '+' + phoneNumber.substring(2);
			else
				result = '+' + "46" + phoneNumber.substring(1);

		} else
			result = '+' + phoneNumber.toString();

		return result;
	}
}
