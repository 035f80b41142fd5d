/*
 * Stand-in for the outside SIP library's NameAddress, which no registry serves here: an address
 * with an optional display name, as in "Alice" <sip:alice@example.com>. Only what the app calls.
 */
package org.zoolu.sip.address;

public class NameAddress {

	private final String _displayName;
	private final String _address;

	public NameAddress(String displayName, String address) {
		_displayName = displayName;
		_address = address;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public String getAddress() {
		return _address;
	}

	@Override
	public String toString() {
		return _displayName == null ? "<" + _address + ">" : "\"" + _displayName + "\" <" + _address + ">";
	}
}
