package se.dorviro.voip.android.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Sends the microphone as RTP audio to the far party: PCMU (payload type 0), 8 kHz mono, 160 samples every 20 ms.
 */
public class RtpStreamSender extends Thread {

	/** Copies sent of each packet: 2 when packets are sent twice. */
	public static int m = 1;

	private final DatagramSocket socket;
	private final InetAddress address;
	private final int port;
	private volatile boolean running = true, muted;

	/** Sends from the call's socket (which the caller owns) to the far party's SDP address and port. */
	public RtpStreamSender(DatagramSocket socket, InetAddress remoteAddress, int remotePort) {
		super("RtpStreamSender");
		this.socket = socket;
		address = remoteAddress;
		port = remotePort;
	}

	/** While muted, packets keep going out, carrying silence. */
	public void mute(boolean muted) {
		this.muted = muted;
	}

	/** Ends the thread within its next packet time; the socket stays open. */
	public void halt() {
		running = false;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * 320);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		boolean ok = record.getState() == AudioRecord.STATE_INITIALIZED;
		Random random = new Random();
		int seq = random.nextInt(), ts = random.nextInt(), ssrc = random.nextInt();
		byte[] buf = new byte[12 + 160];
		short[] pcm = new short[160];
		buf[0] = (byte) 0x80; // V=2, no padding, extension or CSRC; buf[1] = 0: no marker, PT 0
		put(buf, 8, ssrc);
		DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
		long next = System.nanoTime();
		try {
			if (ok) record.startRecording();
			while (running) {
				int n = ok ? record.read(pcm, 0, 160) : 0; // samples not read are sent as silence
				for (int i = 0; i < 160; i++) buf[12 + i] = encode(muted || i >= n ? 0 : pcm[i]);
				buf[2] = (byte) (seq >> 8);
				buf[3] = (byte) seq;
				put(buf, 4, ts);
				try {
					for (int i = 0; i < m; i++) socket.send(packet);
				} catch (IOException e) {
					if (socket.isClosed()) break;
				}
				seq++;
				ts += 160;
				next += 20000000;
				long wait = next - System.nanoTime();
				if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (InterruptedException e) {
			// ends the thread
		} finally {
			if (ok) record.stop();
			record.release();
		}
	}

	private static void put(byte[] buf, int at, int value) {
		for (int i = 0; i < 4; i++) buf[at + i] = (byte) (value >> (24 - 8 * i));
	}

	/** G.711 mu-law of a 16-bit sample. */
	private static byte encode(int s) {
		int sign = (s >> 8) & 0x80;
		if (sign != 0) s = -s;
		s = Math.min(s, 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
		return (byte) ~(sign | exp << 4 | (s >> (exp + 3)) & 0x0f);
	}
}
