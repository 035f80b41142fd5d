/*
 * Declares the callback that PhoneUtils calls with each looked-up CallerInfo.
 */
package se.dorviro.voip.android.phone;

public class CallerInfoAsyncQuery {

	public interface OnQueryCompleteListener {
		public void onQueryComplete(int token, Object cookie, CallerInfo ci);
	}
}
