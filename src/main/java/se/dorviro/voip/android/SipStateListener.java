/*
 * Reports a new SIP state, one of five SipStateEnum values, to a listener.
 */
package se.dorviro.voip.android;

public interface SipStateListener {
	
	public static enum SipStateEnum {
		
		online,
		offline,
		pending,
		idle,
		unauthorized
	}
	
	public void sipStateChanged(SipStateEnum newState);

}
