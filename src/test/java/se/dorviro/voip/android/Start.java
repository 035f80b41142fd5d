/*
 * Runs as a JUnit test but works as a command-line driver configured by system properties. It
 * first seeds the address book and the account, then builds the first intent. The loop resolves
 * each intent to one of the app's activities, builds it, runs its looper and performs the
 * requested clicks. It then prints the activity's tabs or view tree and follows whatever activity
 * it started next, or the tab chosen by -Dtab, for at most eight screens. Clicks are used up as
 * they are performed, so each id is clicked only once across all screens.
 */
package se.dorviro.voip.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import se.dorviro.voip.android.ui.Receiver;
import se.dorviro.voip.android.ui.Settings;

/**
 * README's start command: starts the app in Robolectric as Android would and prints its screens.
 * -Daccount=user,password,server,voip_id stores an account first, -Dcontacts=name,number;... fills
 * the address book; -Duri=... sends a VIEW intent
 * for that link (else the launcher intent, or -Dstart=ActivityName); -Dtab=dialer|recents|contacts|more
 * then opens that tab of Main; -Dclick=id,id,... clicks each view once, on the first screen that has it;
 * -Dseconds=N lets each screen run that long.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		TestSupport.reset();
		// Splitting an empty property yields one empty string, which the length check skips; each
		// entry is name,number and is stored as a mobile number.
		for (String contact : System.getProperty("contacts", "").split(";")) {
			if (contact.length() > 0) TestSupport.addContact(contact.split(",")[0], contact.split(",")[1], Phone.TYPE_MOBILE);
		}
		String account = System.getProperty("account");
		if (account != null) {
			// The limit of -1 keeps trailing empty fields, so "alice,,localhost," still gives four
			// entries: alice, empty, localhost, empty.
			String[] a = account.split(",", -1);
			Settings.provision(app, a[0], a[1], a[2], a[3]);
		}
		Intent intent = System.getProperty("uri") != null
				? new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("uri")))
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Overrides the component for either intent, so -Dstart works with -Duri as well as with
		// the launcher intent.
		if (System.getProperty("start") != null) intent.setClassName(app, "se.dorviro.voip.android.ui." + System.getProperty("start"));
		// A mutable copy, because clicked ids are removed from it; an unset property leaves one
		// empty name, which resolves to no id and is skipped.
		ArrayList<String> clicks = new ArrayList<String>(Arrays.asList(System.getProperty("click", "").split(",")));
		for (int screens = 0; intent != null && screens < 8; screens++) {
			// The deadline is set again for each screen; with seconds unset it is now, so the
			// do-while below idles just once, unless the screen is a LinkHandler.
			long until = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
			ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
			System.out.println("== " + intent + (target == null ? " (no activity of this app takes it)" : ""));
			// Leaves intent non-null, so the closing line reports the same intent again as "then".
			if (target == null) break;
			Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Runs the looper at least once, until the deadline has passed and, for a LinkHandler
			// activity, until it is finishing.
			do {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(200);
			} while (System.currentTimeMillis() < until || (activity.getClass().getName().endsWith("LinkHandler") && !activity.isFinishing()));
			for (String name : new ArrayList<String>(clicks)) {
				int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
				// Names with no id, or whose view is not on this screen, stay in the list for a
				// later screen.
				if (id == 0 || activity.findViewById(id) == null) continue;
				clicks.remove(name);
				activity.findViewById(id).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
				Thread.sleep(300);
			}
			print(activity);
			// The activity this screen started, or null, which ends the loop.
			intent = shadowOf(app).getNextStartedActivity();
			// For a tab host that is still open, -Dtab replaces that with the chosen tab's content
			// intent.
			if (activity instanceof TabActivity && System.getProperty("tab") != null && !activity.isFinishing()) {
				intent = shadowOf(shadowOf(((TabActivity) activity).getTabHost()).getSpecByTag(System.getProperty("tab"))).getContentAsIntent();
			}
		}
		// Reached with an intent left over when eight screens were used up or no activity
		// resolved.
		if (intent != null) System.out.println("== then " + intent);
		if (Receiver.mSipdroidEngine != null) System.out.println("registered: " + Receiver.mSipdroidEngine.isRegistered());
	}

	private void print(Activity activity) {
		System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ", toast: " + ShadowToast.getTextOfLatestToast());
		// A tab host is printed as its four tags with labels and target classes instead of its
		// view tree.
		if (activity instanceof TabActivity && ((TabActivity) activity).getTabHost().getTabWidget() != null) {
			ShadowTabHost tabs = shadowOf(((TabActivity) activity).getTabHost());
			for (String tag : new String[] { "dialer", "recents", "contacts", "more" }) {
				if (tabs.getSpecByTag(tag) != null) System.out.println("  tab " + shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel() + " -> " + shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getShortClassName());
			}
		} else if (activity.getWindow().getDecorView().findViewById(android.R.id.content) != null) {
			print(activity.findViewById(android.R.id.content), "  ");
		}
	}

	private void print(View view, String indent) {
		// Only views with a positive id get a name; the others print without one.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		// Shows a TextView's text, a WebView's last loaded URL, or the entry name of the resource
		// an ImageView's drawable came from.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
				: view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl()
				: view instanceof ImageView && ((ImageView) view).getDrawable() != null
						? " @" + app.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isEnabled() ? "" : " (disabled)"));
		// Recurses with two more spaces of indent for each level but does not descend into a
		// TabWidget.
		if (view instanceof ViewGroup && !(view instanceof TabWidget)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
