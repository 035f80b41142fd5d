/*
 * Stand-in for the outside SIP library's NameAddress, which no registry serves here: a SIP address
 * as the registration reports it. Only what the app calls.
 */
package org.zoolu.sip.address;

public class NameAddress {

	private final String _address;

	public NameAddress(String address) {
		_address = address;
	}

	public String getAddress() {
		return _address;
	}
}
