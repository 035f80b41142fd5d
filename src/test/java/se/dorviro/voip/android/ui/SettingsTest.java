/*
 * Builds the Settings activity under Robolectric and checks that each preference key the app reads
 * is on the screen, and that the ear gain defaults to 0.25.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.dorviro.voip.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void showsThePreferencesTheCodeReads() {
		// Set before the activity is built, so the context is already in place when setup() runs
		// the lifecycle.
		Receiver.mContext = RuntimeEnvironment.getApplication();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		for (String key : new String[] { "wlan", "3g", "vpn", "edge", "pref", "auto_on", "auto_on_demand", "auto_demand", "auto_headset", "eargain" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// The zero delta demands an exact float match for the default.
		assertEquals(0.25f, Settings.getEarGain(), 0f);
	}
}
