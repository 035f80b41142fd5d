package se.dorviro.voip.android.media;

/**
 * Sends the microphone as RTP audio to the far party.
 */
public class RtpStreamSender {

	/** Copies sent of each packet: 2 when packets are sent twice. */
	public static int m = 1;
}
