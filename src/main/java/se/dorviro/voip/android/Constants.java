/*
 * Byte codes for a socket transport kind: 0 for not yet set, 1 for TCP and 2 for UDP.
 */
package se.dorviro.voip.android;

public class Constants {
	
	public class TransportConstants {
        /**
         * Un-initiated transport. 
         */
        public static final byte UND_SOCK = 0;
        
        /**
         * UDP transport. 
         */
        public static final byte UDP_SOCK = 2;
        /**
         * TCP transport.
         */
        public static final byte TCP_SOCK = 1;
        
	}
}
