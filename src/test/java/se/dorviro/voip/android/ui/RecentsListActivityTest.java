/*
 * Stores three calls through Settings.addRecent and opens the recents tab. It checks the order,
 * the names matched from the address book or taken from a SIP display name, the direction icons
 * and the formatted times. Tapping a row calls the number back.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorviro.voip.android.RecentsRecord;
import se.dorviro.voip.android.TestSupport;
import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class RecentsListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.addContact("Anna", "0812345", Phone.TYPE_MOBILE);
		// Bertil's number is stored with a dash and a space, yet the call to 0701234 must still
		// show his name.
		TestSupport.addContact("Bertil", "070-12 34", Phone.TYPE_HOME);
	}

	private static void record(String number, int kind, long millis) {
		Context context = RuntimeEnvironment.getApplication();
		Time time = new Time();
		time.set(millis);
		// Records are saved through Settings, which the activity then reads back.
		Settings.addRecent(context, new RecentsRecord(context, number, kind, time));
	}

	@Test
	public void listsTheStoredCallsNewestFirstAndATapCallsBack() {
		// The calls are at 10, 11 and 12 hours after the epoch, one hour apart.
		long hour = 3600 * 1000L;
		record("0812345", RecentsRecord.kind_INCOMING_CALL, 10 * hour);
		record("0701234", RecentsRecord.kind_OUTGOING_CALL, 11 * hour);
		// A SIP address with a display name; the row must show "Front " with its trailing space,
		// not Anna's name, although the number is hers.
		record("\"Front\" <sip:0812345@localhost>", RecentsRecord.kind_MISSED_CALL, 12 * hour);

		RecentsListActivity recents = Robolectric.buildActivity(RecentsListActivity.class).setup().get();
		ListView list = recents.getListView();
		assertEquals(3, list.getAdapter().getCount());
		// Newest first: the missed call at 12 h, then outgoing at 11 h, then incoming at 10 h.
		Object[][] expected = { { "Front ", R.drawable.call_direction_incoming_missed, 12 },
				{ "Bertil", R.drawable.call_direction_outgoing, 11 },
				{ "Anna", R.drawable.call_direction_incoming_ok, 10 } };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
			assertEquals(expected[i][1], shadowOf(((ImageView) row.findViewById(R.id.directionImageView)).getDrawable()).getCreatedFromResId());
			Time time = new Time();
			time.set((Integer) expected[i][2] * hour);
			// The duration field shows the call's local date and time on two lines.
			assertEquals(time.format("%Y-%m-%d\n%H:%M:%S"), ((TextView) row.findViewById(R.id.callDurationTextView)).getText().toString());
		}

		TestSupport.provision("alice", "secret", "localhost", "1001");
		// Position 2 is the oldest row, Anna's incoming call, so the call goes to 0812345.
		list.performItemClick(null, 2, 2);
		assertEquals("0812345", Receiver.ccConn.getAddress());
	}
}
