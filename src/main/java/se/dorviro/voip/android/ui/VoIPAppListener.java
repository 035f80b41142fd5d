/*
 * Callback interface with one no-argument method, onHangup, that returns nothing.
 */
package se.dorviro.voip.android.ui;

public interface VoIPAppListener {

	public void onHangup();

}
