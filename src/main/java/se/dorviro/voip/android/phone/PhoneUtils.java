package se.dorviro.voip.android.phone;

import android.content.Context;

import se.dorviro.voip.android.AddressBook;
import se.dorviro.voip.android.AddressBook.AddressBookRecord;
import se.dorviro.voip.android.AddressBook.PhoneNumber;

public class PhoneUtils {

	/**
	 * Looks the connection's number up in the address book off the calling thread, then hands the
	 * result to the listener. An unknown number gives a CallerInfo with the number alone.
	 */
	public static void startGetCallerInfo(final Context context, final Connection conn,
			final CallerInfoAsyncQuery.OnQueryCompleteListener listener, final Object cookie) {
		new Thread() {
			@Override
			public void run() {
				CallerInfo ci = new CallerInfo();
				ci.phoneNumber = conn.getAddress();
				AddressBookRecord record = AddressBook.getInstance(context).getRecordForNumber(ci.phoneNumber);
				if (record != null) {
					ci.name = record.getName();
					for (PhoneNumber phoneNumber : record.getPhoneNumbers()) {
						if (phoneNumber.getNormalizedPhoneNumber().equals(AddressBook.normalizeNumber(ci.phoneNumber))) {
							ci.phoneLabel = phoneNumber.getTitle();
						}
					}
				}
				listener.onQueryComplete(0, cookie, ci);
			}
		}.start();
	}
}
