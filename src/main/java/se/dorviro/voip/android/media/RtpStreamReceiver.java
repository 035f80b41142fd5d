package se.dorviro.voip.android.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import se.dorviro.voip.android.ui.Receiver;

/**
 * Receives the far party's RTP audio (PCMU) and plays it. The statistics are counted per call.
 */
public class RtpStreamReceiver extends Thread {

	/** Packets received in order, lost, late, and lost after redundancy (counts). */
	public static double good, lost, late, loss;
	/** Jitter in samples. */
	public static double jitter;
	/** Samples per 1/8 ms: 1 at 8 kHz. */
	public static int mu = 1;
	/** Non-zero while no packet has arrived for a while. */
	public static int timeout;

	private final DatagramSocket socket;
	private volatile boolean running = true;

	/** Receives on the call's socket (which the caller owns); resets the statistics for the new call. */
	public RtpStreamReceiver(DatagramSocket socket) {
		super("RtpStreamReceiver");
		this.socket = socket;
		good = lost = late = loss = jitter = 0;
		mu = 1;
		timeout = 0;
	}

	/** Ends the thread within its next packet time; the socket stays open. */
	public void halt() {
		running = false;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 8 * 320);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		boolean ok = track.getState() == AudioTrack.STATE_INITIALIZED;
		byte[] buf = new byte[1500];
		short[] pcm = new short[buf.length];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		long last = System.currentTimeMillis();
		int max = -1, ssrc = 0, transit = 0;
		try {
			if (ok) track.play();
			socket.setSoTimeout(100); // so that halt() ends the loop soon
			while (running) {
				packet.setLength(buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					if (System.currentTimeMillis() - last >= 1000) timeout = 1;
					continue;
				} catch (IOException e) {
					if (socket.isClosed()) break;
					continue;
				}
				int len = packet.getLength(), start = 12 + 4 * (buf[0] & 0x0f);
				if (len < start) continue;
				last = System.currentTimeMillis();
				timeout = 0;
				int seq = (buf[2] & 0xff) << 8 | buf[3] & 0xff, src = get(buf, 8);
				int t = (int) (System.nanoTime() / 125000) - get(buf, 4); // arrival less RTP time, in samples
				if (max < 0 || src != ssrc) { // the first packet from this source
					max = seq;
					ssrc = src;
					transit = t;
				} else {
					int d = (seq - max) & 0xffff;
					if (d == 0) continue; // a copy
					jitter += (Math.abs(t - transit) - jitter) / 16; // RFC 3550 6.4.1
					transit = t;
					if (d >= 0x8000) {
						late++;
						continue;
					}
					lost += d - 1;
					loss = lost;
					max = seq;
				}
				good++;
				if ((buf[0] & 0x10) != 0 && len >= start + 4) start += 4 + 4 * ((buf[start + 2] & 0xff) << 8 | buf[start + 3] & 0xff);
				if ((buf[0] & 0x20) != 0) len -= buf[len - 1] & 0xff;
				if ((buf[1] & 0x7f) != 0 || len <= start || !ok) continue; // plays PCMU only
				for (int i = start; i < len; i++) pcm[i - start] = decode(buf[i]);
				track.write(pcm, 0, len - start);
			}
		} catch (IOException e) {
			// the socket was closed before setSoTimeout
		} finally {
			if (ok) track.stop();
			track.release();
		}
	}

	private static int get(byte[] buf, int at) {
		return (buf[at] & 0xff) << 24 | (buf[at + 1] & 0xff) << 16 | (buf[at + 2] & 0xff) << 8 | buf[at + 3] & 0xff;
	}

	/** 16-bit sample of a G.711 mu-law byte. */
	private static short decode(byte b) {
		int u = ~b & 0xff, t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
		return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
	}

	public static boolean isBluetoothAvailable() {
		if (Receiver.mContext == null) return false;
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		return am.isBluetoothScoAvailableOffCall() && am.isBluetoothA2dpOn();
	}

	/**
	 * Volume keys during a call: adjust the received audio's stream volume on key down.
	 */
	public static void adjust(int keyCode, boolean down) {
		if (!down || Receiver.mContext == null) return;
		AudioManager am = (AudioManager) Receiver.mContext.getSystemService(Context.AUDIO_SERVICE);
		am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
				keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}
}
