package se.dorviro.voip.android.phone;

/**
 * The far party of a call: its address (a number or a SIP address) and the call's direction.
 */
public class Connection {

	private final String _address;
	private final boolean _incoming;

	public Connection(String address, boolean incoming) {
		_address = address;
		_incoming = incoming;
	}

	public String getAddress() {
		return _address;
	}

	public boolean isIncoming() {
		return _incoming;
	}
}
