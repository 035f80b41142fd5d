/*
 * Fixed settings read elsewhere in the app: LinkHandler takes the link scheme prefix, the
 * provisioning base address and the decryption key from here, alongside flags and a port for the
 * server connection and its transport.
 */
package se.dorviro.voip.android;

public class Config {

	public static final boolean USE_WEB_VIEW = false;
	
	
	public static final String APP_URL_PREFIX = "alltelevoip";
	public static final String _SERVICE_NAME_ = "_ALLTELE_VOIP_";
	public static final String _CLIENT_NAME_ = "Example VoIP";
	/**
	 * LinkHandler uses the first 32 bytes of this text as the AES key, or skips decryption when it
	 * is null.
	 */
	public static final String _AES_KEY_ = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
	public static final String PROVISIONING_URL = "https://portal.example";
	public static final String PROVISIONING_URL_BASE = "http://provisioning.example/telefoni/voip_app.php?action=retrieve_account&key=";
	public static final String PASSWORD_SALT = null;
	public static final boolean USE_IN_APP_PRIVISIONING = false;
	public static final boolean KILL_UNINITILIZED_APPLICATION = true;
	public static final String WEB_BASE_URL = null;
	public static final int SERVER_PORT = 5060;
	public static final boolean USE_TCP = true;
	public static final boolean USE_TLS = false;
	public static final boolean DEBUG = false;	
	public static final boolean REQUIRE_VOIPID = false;
}
