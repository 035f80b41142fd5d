/*
 * Callback told which link was processed and whether provisioning succeeded.
 */
package se.dorviro.voip.android;

public interface LinkHandlerFinishedListener {

	void linkHandlerFinshedProcessingUrlWithResult(String urlString, boolean result);
}
