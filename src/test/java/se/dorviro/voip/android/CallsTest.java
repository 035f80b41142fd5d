/*
 * Drives whole calls through the app under Robolectric, with Sipp scenarios playing the registrar
 * and the far party. setUp adds a contact for 0812345, provisions an account that registers with a
 * Sipp server script, and takes the app's SIP address from the Contact header so calls in can
 * reach it. Each test starts a scenario in some mode, acts through the dialer, the call screen or
 * the engine, then polls Receiver.call_state with await. It finally checks Sipp's exit code, the
 * messages Sipp saw and the newest recents record.
 */
package se.dorviro.voip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import se.dorviro.voip.android.alltelevoip.R;
import se.dorviro.voip.android.media.RtpStreamReceiver;
import se.dorviro.voip.android.ui.CallView;
import se.dorviro.voip.android.ui.DialerActivity;
import se.dorviro.voip.android.ui.Main;
import se.dorviro.voip.android.ui.PSTN;
import se.dorviro.voip.android.ui.Receiver;
import se.dorviro.voip.android.ui.Settings;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Sipp far;
	private String appAddress;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// This contact turns 0812345 into a name, which the call screen tests wait for.
		TestSupport.addContact("Anna", "0812345", Phone.TYPE_MOBILE);
		// Started before provisioning so it is listening when the new account registers; waitFor
		// gives 0 once the scenario has run through.
		Sipp registrar = Sipp.start("server.xml", "-set", "mode", "plain");
		TestSupport.provision("alice", "secret", "localhost", "1001");
		assertEquals(0, registrar.waitFor());
		Matcher contact = Pattern.compile("Contact: <sip:1001@([0-9.:]+);").matcher(registrar.messages());
		assertTrue(contact.find());
		appAddress = contact.group(1);
	}

	@After
	public void tearDown() throws Exception {
		// far stays null in tests that start no scenario, such as the PSTN one.
		if (far != null) far.stop();
		TestSupport.reset();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 100 rounds of 100 ms, about 10 s; each round idles the main looper so posted UI
		// work runs, and the final assert fails the test if the condition never held.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** The next start of this activity. */
	private Intent started(Class<?> activity) {
		Intent intent;
		// Skips started intents for other activities or with no component, consuming them; returns
		// null once the queue is empty.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null
				&& (intent.getComponent() == null || !intent.getComponent().getClassName().equals(activity.getName())));
		return intent;
	}

	/** The call screen that the engine brought up (Receiver.moveTop). */
	private ActivityController<CallView> callView() throws Exception {
		// Built from the very intent that moveTop started, so the screen sees the same extras and
		// flags; setup runs create, start and resume.
		return Robolectric.buildActivity(CallView.class, started(CallView.class)).setup();
	}

	private static String text(ActivityController<CallView> callView, int id) {
		return ((TextView) callView.get().findViewById(id)).getText().toString();
	}

	@Test
	public void aCallOutIsAnsweredHeldAndHungUp() throws Exception {
		// -rtp_echo sends the app's RTP back, which is what makes RtpStreamReceiver.good rise
		// below.
		far = Sipp.start("server.xml", "-rtp_echo", "-set", "mode", "plain");
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		// The keys spell 0812345, the contact's number, so the screen shows the contact's name.
		for (int key : new int[] { R.id.keypad_zero, R.id.keypad_eight, R.id.keypad_one, R.id.keypad_two, R.id.keypad_three, R.id.keypad_four, R.id.keypad_five }) {
			dialer.findViewById(key).performClick();
		}
		dialer.findViewById(R.id.keypad_call).performClick();
		// 2 is UA_STATE_OUTGOING_CALL, already set when the click returns; 3 below is
		// UA_STATE_INCALL once the far party answers.
		assertEquals(2, Receiver.call_state);
		ActivityController<CallView> callView = callView();
		await(() -> text(callView, R.id.cv_top_text).equals("Anna"));
		await(() -> Receiver.call_state == 3);
		// Pausing and resuming checks that the screen rebuilds its view of the running call.
		callView.pause().resume();
		// The duration reads mm:ss, so "00:0" matches the first ten seconds.
		await(() -> text(callView, R.id.cv_top_duration).startsWith("00:0"));
		assertEquals(View.VISIBLE, callView.get().findViewById(R.id.in_call_menu).getVisibility());
		await(() -> RtpStreamReceiver.good > 0);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		callView.get().findViewById(R.id.in_call_menu_speaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		callView.get().findViewById(R.id.in_call_menu_mute).performClick();
		await(() -> callView.get().findViewById(R.id.in_call_menu_mute).isPressed());
		// From volume 3, one volume-up press must give 4.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		callView.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		callView.get().findViewById(R.id.in_call_menu_keypad).performClick();
		ShadowToneGenerator.reset();
		callView.get().findViewById(R.id.one).performClick();
		// One keypad press plays exactly one local tone.
		await(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
		callView.get().findViewById(R.id.cv_bottom_dtmf_hide).performClick();
		assertEquals("Anna", text(callView, R.id.cv_top_text));
		// KEYCODE_CALL toggles hold: 3 goes to 4 (UA_STATE_HOLD) here and back to 3 further down.
		callView.get().onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals(4, Receiver.call_state);
		// String order works because mm:ss is zero-padded: "00:10" compares above "00:03" just as
		// 10 s exceeds 3 s.
		await(() -> text(callView, R.id.cv_top_duration).compareTo("00:03") >= 0);
		callView.pause().resume(); // on hold the duration keeps counting
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(callView, R.id.cv_top_duration).compareTo("00:03") >= 0);
		callView.get().onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		assertEquals(3, Receiver.call_state);
		Thread.sleep(500);
		callView.get().findViewById(R.id.cv_bottom_in_call_end).performClick();
		await(() -> Receiver.call_state == 0);
		assertEquals(0, far.waitFor());
		assertTrue(far.messages().contains("INVITE sip:0812345@localhost:5060"));
		// The hold offer reached the far party with a=sendonly in its SDP.
		assertTrue(far.messages().contains("a=sendonly"));
		callView.pause().resume();
		// Three seconds of idling run the delayed work after hang-up, which brings Main up again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(started(Main.class) != null);
		// Index 0 is the newest record, since getRecents reverses the stored order.
		assertEquals(RecentsRecord.kind_OUTGOING_CALL, Settings.getRecents(app).get(0).getKind());
		assertEquals("Anna", Settings.getRecents(app).get(0).getContactName());
	}

	@Test
	public void aBusyCalleeEndsTheCallOut() throws Exception {
		far = Sipp.start("server.xml", "-set", "mode", "busy");
		// The busy mode answers with 486, which ends the call and becomes call_end_reason.
		assertTrue(Receiver.mSipdroidEngine.call("0812345", true));
		await(() -> Receiver.call_state == 0);
		assertEquals(0, far.waitFor());
		assertEquals(486, Receiver.call_end_reason);
		assertEquals(RecentsRecord.kind_OUTGOING_CALL, Settings.getRecents(app).get(0).getKind());
	}

	/** A call in from 0812345; returns its call screen once it rings with the caller's name. */
	private ActivityController<CallView> ring(String mode) throws Exception {
		// The caller scenario calls the registered address as user 1001 from local port 5070.
		far = Sipp.start("caller.xml", appAddress, "-s", "1001", "-p", "5070", "-set", "mode", mode);
		// 1 is UA_STATE_INCOMING_CALL.
		await(() -> Receiver.call_state == 1);
		ActivityController<CallView> callView = callView();
		await(() -> text(callView, R.id.cv_top_text).equals("Anna"));
		return callView;
	}

	@Test
	public void aCallInIsAnsweredThenTheCallerHangsUp() throws Exception {
		ActivityController<CallView> callView = ring("answer");
		callView.get().findViewById(R.id.cv_bottom_incoming_answer).performClick();
		await(() -> Receiver.call_state == 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Anna", text(callView, R.id.cv_top_text));
		// In the answer mode the caller hangs up after being answered, which returns the state to
		// 0.
		await(() -> Receiver.call_state == 0);
		assertEquals(0, far.waitFor());
		assertEquals(RecentsRecord.kind_INCOMING_CALL, Settings.getRecents(app).get(0).getKind());
	}

	@Test
	public void theAutoAnswerSettingAnswersACallIn() throws Exception {
		// With auto_on set the app answers by itself; idling for a second runs the delayed answer.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_on", true).commit();
		ring("answer");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> Receiver.call_state == 3);
		assertEquals(0, far.waitFor());
	}

	@Test
	public void aCallInCancelledIsMissed() throws Exception {
		far = Sipp.start("caller.xml", appAddress, "-s", "1001", "-p", "5070", "-set", "mode", "cancel");
		// In the cancel mode the caller gives up before any answer, so once Sipp exits the state
		// is already 0 and a missed call is recorded.
		assertEquals(0, far.waitFor());
		assertEquals(0, Receiver.call_state);
		assertEquals(RecentsRecord.kind_MISSED_CALL, Settings.getRecents(app).get(0).getKind());
	}

	@Test
	public void backRejectsACallIn() throws Exception {
		ActivityController<CallView> callView = ring("reject");
		// Back while ringing rejects the call, which the caller sees as 486 Busy.
		callView.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, far.waitFor());
		assertTrue(far.messages().contains("486 Busy"));
	}

	@Test
	public void pstnHandsTheNumberToThePhone() {
		Robolectric.buildActivity(PSTN.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0812345"))).setup();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// startsWith allows anything the PSTN screen adds after the number.
		assertTrue(call.getData().toString().startsWith("tel:0812345"));
	}
}
