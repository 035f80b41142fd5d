/*
 * Fills the address book with three contacts, one of them without numbers, and opens the contacts
 * tab. It checks that the list holds only contacts with numbers, sorted by name, and that it
 * reloads on resume. Picking a contact opens a dialog of that contact's numbers with type labels,
 * and picking a number places a call to that number.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dorviro.voip.android.TestSupport;
import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.addContact("Bertil", "0701234567", Phone.TYPE_HOME);
		TestSupport.addContact("Anna", "0812345", Phone.TYPE_MOBILE, "0855555", Phone.TYPE_WORK);
		// A contact without numbers, whose has_phone_number is "0"; the expected count leaves it
		// out.
		TestSupport.addContact("Nobody");
	}

	@Test
	public void listsContactsWithNumbersAndAPickedNumberIsCalled() {
		ActivityController<ContactsListActivity> controller = Robolectric.buildActivity(ContactsListActivity.class).setup();
		// Cecilia is added while the activity is paused, so the count of 3 (Anna, Bertil, Cecilia)
		// shows the list was reloaded on resume.
		controller.pause();
		TestSupport.addContact("Cecilia", "0733333", Phone.TYPE_MOBILE);
		controller.resume();
		ListView list = controller.get().getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Anna comes before Bertil although she was added after him, so the list is sorted by
		// name.
		assertEquals("Anna", ((TextView) adapter.getView(0, null, list).findViewById(R.id.nameTextView)).getText().toString());
		assertEquals("Bertil", ((TextView) adapter.getView(1, null, list).findViewById(R.id.nameTextView)).getText().toString());

		list.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter numbers = dialog.getListView().getAdapter();
		assertEquals(2, numbers.getCount());
		assertEquals("0812345 - Mobile", numbers.getItem(0).toString());
		assertEquals("0855555 - Work", numbers.getItem(1).toString());

		// The account is stored before the pick so the call can be placed; the connection's
		// address is the bare number without its label.
		TestSupport.provision("alice", "secret", "localhost", "1001");
		dialog.getListView().performItemClick(null, 1, 1);
		assertEquals("0855555", Receiver.ccConn.getAddress());
	}
}
