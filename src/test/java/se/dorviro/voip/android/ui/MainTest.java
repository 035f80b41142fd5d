/*
 * Tests what the launcher intent does in Main. With a stored account it shows four tabs, by tag,
 * label and target activity, and creates the engine. Without one it opens the provisioning URL in
 * WebViewController, shows the unprovisioned toast and finishes.
 */
package se.dorviro.voip.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import se.dorviro.voip.android.Config;
import se.dorviro.voip.android.TestSupport;
import se.dorviro.voip.android.alltelevoip.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void withAnAccountShowsTheFourTabs() {
		TestSupport.provision("alice", "secret", "localhost", "1001");
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// Each entry is a tab tag, its indicator label and the class of the activity its content
		// intent starts.
		String[][] expected = { { "dialer", "Dialer", DialerActivity.class.getName() },
				{ "recents", "Recents", RecentsListActivity.class.getName() },
				{ "contacts", "Contacts", ContactsListActivity.class.getName() },
				{ "more", "More", Settings.class.getName() } };
		for (String[] tab : expected) {
			assertEquals(tab[1], shadowOf(tabs.getSpecByTag(tab[0])).getIndicatorLabel());
			assertEquals(tab[2], shadowOf(tabs.getSpecByTag(tab[0])).getContentAsIntent().getComponent().getClassName());
		}
		// Launching Main with an account is what creates the engine here, since reset cleared it.
		assertTrue(Receiver.mSipdroidEngine != null);
	}

	@Test
	public void withoutAnAccountOpensThePortalAndEnds() {
		// No provision after reset, so no account is stored.
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewController.class.getName(), next.getComponent().getClassName());
		// The started activity's data must be the provisioning URL itself.
		assertEquals(Config.PROVISIONING_URL, next.getData().toString());
		assertEquals(main.getString(R.string.unprovisioned_app), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}
}
