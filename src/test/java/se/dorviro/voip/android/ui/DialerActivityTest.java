/*
 * Tests the keypad screen with an engine created before the activity is built. Each key appends
 * its digit and plays a tone, erase drops the last digit, and a long number gets a smaller text
 * size. Without an engine, the call button starts disabled.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import se.dorviro.voip.android.TestSupport;
import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

	private DialerActivity dialer;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The engine exists before the dialer is built, in contrast with the last test, which
		// resets it away.
		Receiver.engine(RuntimeEnvironment.getApplication());
		dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		// Reset after setup, so only tones played by the key presses below are counted.
		ShadowToneGenerator.reset();
	}

	private TextView input() {
		return (TextView) dialer.findViewById(R.id.keypad_input_text_view);
	}

	@Test
	public void keysAppendAndPlayTonesAndEraseDropsTheLast() throws Exception {
		for (int key : new int[] { R.id.keypad_zero, R.id.keypad_eight, R.id.keypad_one, R.id.keypad_two, R.id.keypad_three }) {
			dialer.findViewById(key).performClick();
		}
		assertEquals("08123", input().getText().toString());
		// Tones are played asynchronously, so this polls up to 50 times at 100 ms for all five.
		for (int i = 0; i < 50 && ShadowToneGenerator.getPlayedTones().size() < 5; i++) Thread.sleep(100);
		assertEquals(5, ShadowToneGenerator.getPlayedTones().size());

		dialer.findViewById(R.id.keypad_erease).performClick();
		assertEquals("0812", input().getText().toString());
	}

	@Test
	public void longNumbersShrinkTheText() {
		float normal = input().getTextSize();
		// Twenty nines must make the input's text size smaller than it was with an empty input.
		for (int i = 0; i < 20; i++) dialer.findViewById(R.id.keypad_nine).performClick();
		assertTrue(input().getTextSize() < normal);
	}

	@Test
	public void withoutAnEngineTheDialerStartsOffline() throws Exception {
		// Discards the engine created in setUp, so the new dialer is built with none.
		TestSupport.reset();
		dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		assertFalse(dialer.findViewById(R.id.keypad_call).isEnabled());
	}
}
