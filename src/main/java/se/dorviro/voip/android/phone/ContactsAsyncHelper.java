/*
 * Declares a callback telling whether an image was loaded into a given ImageView.
 */
package se.dorviro.voip.android.phone;

import android.widget.ImageView;

public class ContactsAsyncHelper {

	public interface OnImageLoadCompleteListener {
		public void onImageLoadComplete(int token, Object cookie, ImageView iView, boolean imagePresent);
	}
}
