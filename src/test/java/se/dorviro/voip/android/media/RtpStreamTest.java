/*
 * Exercises RtpStreamSender and RtpStreamReceiver over two loopback UDP sockets on ports the
 * system picks. The receiver's good, lost and late counters are read as static fields after it is
 * halted. The microphone is simulated through ShadowAudioRecord's source, which tearDown clears so
 * later tests do not read it.
 */
package se.dorviro.voip.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class RtpStreamTest {

	private final InetAddress local = InetAddress.getLoopbackAddress();

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Polls up to 100 times at 20 ms, about 2 seconds, and returns without failing; the
		// assertions that follow report a timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
	}

	@Test
	public void packetsFlowInOrder() throws Exception {
		try (DatagramSocket a = new DatagramSocket(0, local); DatagramSocket b = new DatagramSocket(0, local)) {
			RtpStreamSender sender = new RtpStreamSender(a, local, b.getLocalPort());
			RtpStreamReceiver receiver = new RtpStreamReceiver(b);
			receiver.start();
			sender.start();
			waitFor(() -> RtpStreamReceiver.good >= 10);
			sender.halt();
			receiver.halt();
			assertTrue(RtpStreamReceiver.good >= 10);
			// The third argument is the delta of the double overload, so the sum must be exactly
			// 0.
			assertEquals(0, RtpStreamReceiver.lost + RtpStreamReceiver.late, 0);
		}
	}

	@Test
	public void gapsAndOldSequenceNumbersAreCounted() throws Exception {
		try (DatagramSocket a = new DatagramSocket(0, local); DatagramSocket b = new DatagramSocket(0, local)) {
			RtpStreamReceiver receiver = new RtpStreamReceiver(b);
			receiver.start();
			// A 5-byte datagram must be ignored and count in none of the three counters.
			a.send(new DatagramPacket(new byte[5], 5, local, b.getLocalPort())); // shorter than a header
			for (int seq : new int[] { 65534, 65535, 2, 1 }) { // 0 and 1 lost, then 1 late
				// A 12-byte RTP header followed by 160 payload bytes.
				byte[] rtp = new byte[12 + 160];
				// 0x80 sets version 2 with no padding, extension or CSRCs; bytes 2 and 3 carry the
				// sequence number big-endian.
				rtp[0] = (byte) 0x80;
				rtp[2] = (byte) (seq >> 8);
				rtp[3] = (byte) seq;
				a.send(new DatagramPacket(rtp, rtp.length, local, b.getLocalPort()));
			}
			waitFor(() -> RtpStreamReceiver.late > 0);
			receiver.halt();
			// Sequence numbers 65534, 65535 and 2 are good; the jump from 65535 to 2 wraps past 0
			// and 1, giving 2 lost; then 1 arrives late.
			assertEquals(3, RtpStreamReceiver.good, 0);
			assertEquals(2, RtpStreamReceiver.lost, 0);
			assertEquals(1, RtpStreamReceiver.late, 0);
		}
	}

	@Test
	public void mutedSendsSilence() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Fills every requested sample with 1000, so unmuted payload differs from silence.
				java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
				return size;
			}
		});
		try (DatagramSocket a = new DatagramSocket(0, local); DatagramSocket b = new DatagramSocket(0, local)) {
			// The 2-second timeout makes a missing packet fail the receive instead of hanging the
			// test.
			b.setSoTimeout(2000);
			RtpStreamSender sender = new RtpStreamSender(a, local, b.getLocalPort());
			sender.start();
			byte[] one = new byte[200], two = new byte[200];
			DatagramPacket p = new DatagramPacket(one, one.length);
			b.receive(p);
			// 172 bytes are 12 of header plus 160 of payload.
			assertEquals(172, p.getLength());
			assertEquals(0x80, one[0] & 0xff);
			// Byte 1 is zero: the marker bit is clear and the payload type is 0.
			assertEquals(0, one[1]);
			assertTrue(one[100] != (byte) 0xff);
			b.receive(new DatagramPacket(two, two.length));
			ByteBuffer x = ByteBuffer.wrap(one), y = ByteBuffer.wrap(two);
			// Consecutive packets advance the sequence number by 1, wrapping as a short, and the
			// timestamp by 160, one per payload byte.
			assertEquals((short) (x.getShort(2) + 1), y.getShort(2));
			assertEquals(x.getInt(4) + 160, y.getInt(4));
			sender.mute(true);
			// Five packets are drained into one after muting, so packets sent before the mute took
			// effect are passed over and the last one received is checked.
			for (int i = 0; i < 5; i++) b.receive(p);
			sender.halt();
			for (int i = 12; i < 172; i++) assertEquals(0xff, one[i] & 0xff);
		}
	}
}
