/*
 * Shared test fixtures that work on static state. reset halts any running engine and clears
 * Receiver's static fields. It clears AddressBook's singleton by reflection and registers a new
 * Contacts provider, whose constructor empties the static rows. addContact therefore has to be
 * called after reset, because rows added before it are lost. Contacts answers the two kinds of
 * query the app makes from those rows, deliver calls a receiver directly, and provision stores an
 * account.
 */
package se.dorviro.voip.android;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import se.dorviro.voip.android.ui.Receiver;

/**
 * Puts the app's static state back between tests, and an address book the tests fill.
 */
public final class TestSupport {

	public static void reset() throws Exception {
		// The engine is halted before its reference is dropped, so its work from the previous test
		// is stopped.
		if (Receiver.mSipdroidEngine != null) Receiver.mSipdroidEngine.halt();
		Receiver.mSipdroidEngine = null;
		Receiver.mContext = null;
		Receiver.call_state = 0;
		Receiver.call_end_reason = -1;
		Receiver.ccCall = null;
		Receiver.ccConn = null;
		Receiver.pstn_state = null;
		Receiver.headset = -1;
		Receiver.docked = -1;
		// The field is private, so reflection is used to null it and keep the previous test's
		// instance out of the next test.
		java.lang.reflect.Field instance = AddressBook.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
	}

	/** Adds a contact with the given numbers and types (ContactsContract.CommonDataKinds.Phone.TYPE_*). */
	public static void addContact(String name, Object... numbersAndTypes) {
		// Each row holds an id, the name and the alternating number/type array; the id is the
		// count plus one, so the first contact is 1.
		Contacts.rows.add(new Object[] { (long) Contacts.rows.size() + 1, name, numbersAndTypes });
	}

	static class Contacts extends android.content.ContentProvider {
		static ArrayList<Object[]> rows = new ArrayList<Object[]>();

		Contacts() {
			// The rows are static, so building the provider in reset empties the address book.
			rows.clear();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The contact list reports has_phone_number as "1" when the contact has any numbers
			// and "0" otherwise, as for a contact added with a name only.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				for (Object[] row : rows) c.addRow(new Object[] { row[0], row[1], ((Object[]) row[2]).length > 0 ? "1" : "0" });
				return c;
			}
			// Any other URI is answered as a phone query for the contact whose id, as text, equals
			// args[0].
			MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2" });
			for (Object[] row : rows) {
				Object[] numbers = (Object[]) row[2];
				if (!row[0].toString().equals(args[0])) continue;
				// Steps through the array in pairs; Anna's array gives the rows ("0812345",
				// MOBILE) and ("0855555", WORK).
				for (int i = 0; i < numbers.length; i += 2) c.addRow(new Object[] { numbers[i], numbers[i + 1] });
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Hands the intent to the manifest receiver it names, as Android does (Robolectric delivers
	 * broadcasts only to receivers with intent filters).
	 */
	public static void deliver(Intent intent) throws Exception {
		((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance())
				.onReceive(RuntimeEnvironment.getApplication(), intent);
	}

	public static void provision(String username, String password, String server, String voipId) {
		se.dorviro.voip.android.ui.Settings.provision(RuntimeEnvironment.getApplication(), username, password, server, voipId);
	}
}
