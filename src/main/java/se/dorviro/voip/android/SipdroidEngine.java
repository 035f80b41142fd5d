package se.dorviro.voip.android;

import java.util.ArrayList;

import org.zoolu.sip.address.NameAddress;

/**
 * The SIP engine: registers the provisioned account and places and takes calls.
 */
public class SipdroidEngine implements RegisterAgentListener {

	private final ArrayList<SipStateListener> _sipStateListeners = new ArrayList<SipStateListener>();
	private boolean _registered = false;

	public void halt() {
	}

	public boolean StartEngine() {
		return false;
	}

	public boolean isRegistered() {
		return _registered;
	}

	public void addSipStateListener(SipStateListener listener) {
		if (!_sipStateListeners.contains(listener)) _sipStateListeners.add(listener);
	}

	public boolean call(String target, boolean force) {
		return false;
	}

	public void keepAlive() {
	}

	public void expire() {
	}

	public void speaker(int mode) {
	}

	public void togglemute() {
	}

	public void togglehold() {
	}

	public void rejectcall() {
	}

	public void answercall() {
	}

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
	}

	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
	}

	public void onUaRegistrationFailureUnauthorized(RegisterAgent ra, NameAddress target, NameAddress contact, String result, int resultCode) {
	}

	public void onMWIUpdate(RegisterAgent ra, boolean newMessage, int voicemailCount, String accountUri) {
	}
}
