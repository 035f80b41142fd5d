/*
 * Callbacks for a RegisterAgent's registration results and message-waiting updates; each passes
 * the reporting agent, so one listener can serve several agents, and the unauthorized variant also
 * carries a numeric result code.
 */
package se.dorviro.voip.android;

import org.zoolu.sip.address.NameAddress;

public interface RegisterAgentListener {
	
	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
	public void onUaRegistrationFailureUnauthorized(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int resultCode);
	public void onMWIUpdate(RegisterAgent ra, boolean newMessage, int voicemailCount, String accountUri);
}
