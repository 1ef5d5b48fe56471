/*
 * Checks the settings and help screens, reached from MainActivity's menu. open clicks a menu item,
 * checks which activity the click started, and builds that activity from the same intent while the
 * main screen is paused and stopped. The settings test changes the delay, turns notifications and
 * one site off, and then checks the fetch started on leaving and the shorter pager on returning.
 * The help test checks the version text and that the about and credit texts carry links.
 */
package localhost.gearwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import localhost.gearwatch.activity.HelpActivity;
import localhost.gearwatch.activity.MainActivity;
import localhost.gearwatch.activity.SettingsActivity;
import localhost.gearwatch.service.FetchService;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

	/** Opens a screen from the main screen's menu item, as the menu does. */
	private static <T extends Activity> ActivityController<T> open(ActivityController<MainActivity> main, int item, Class<T> type) {
		shadowOf(main.get()).clickMenuItem(item);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The main screen pauses and stops as it would when the new screen covers it.
		main.pause().stop();
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Taps a setting in the list, as a person would. */
	private static void click(PreferenceScreen screen, Preference pref) {
		ListAdapter list = screen.getRootAdapter();
		// Finds the row showing pref and clicks that index, as a tap on the list would.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItem(i) == pref) screen.onItemClick(null, null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsChangeTheSitesAndNotifications() {
		// the device's default notification sound, which the ringtone summary names
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SettingsActivity> settings = open(main, R.id.action_settings, SettingsActivity.class);
		PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settingsFragment);
		PreferenceScreen screen = fragment.getPreferenceScreen();
		Preference delay = fragment.findPreference(settings.get().getString(R.string.notification_delay));
		assertEquals("Up to 1 minute late", delay.getSummary());

		click(screen, delay);
		// Picks the third choice of the delay list, which the summary then reports as 5 minutes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Up to 5 minutes late", delay.getSummary());

		click(screen, fragment.findPreference(settings.get().getString(R.string.notification_enabled)));
		// With notifications off, each of these dependent settings is disabled.
		for (int key : new int[] { R.string.notification_ringtone, R.string.notification_vibrate, R.string.notification_light, R.string.notification_delay })
			assertFalse(fragment.findPreference(settings.get().getString(key)).isEnabled());

		// Turns the wm site off, which leaves it out of the pager later.
		click(screen, fragment.findPreference("site_enabled_wm"));
		// Clears earlier services so that only the one started by leaving is checked.
		shadowOf(settings.get().getApplication()).clearStartedServices();
		settings.pause().stop().destroy();
		// leaving starts a fetch
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FetchService.class.getName(),
				shadowOf(settings.get().getApplication()).getNextStartedService().getComponent().getClassName());

		main.restart().start().resume();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
		// Two pages remain: Steep and Cheap, then keywords.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("STEEP AND CHEAP", pager.getAdapter().getPageTitle(0));
	}

	@Test
	public void helpShowsTheVersionAndLinks() {
		HelpActivity help = open(Robolectric.buildActivity(MainActivity.class).setup(), R.id.action_about, HelpActivity.class).get();
		assertEquals("1.0", ((TextView) help.findViewById(R.id.appVersion)).getText().toString());
		Spanned about = (Spanned) ((TextView) help.findViewById(R.id.aboutText)).getText();
		assertTrue(about.getSpans(0, about.length(), URLSpan.class).length > 0);
		TextView credit = (TextView) help.findViewById(R.id.creditText);
		Spanned credits = (Spanned) credit.getText();
		// The first link in the credit text must point to jsoup's site.
		assertEquals("https://jsoup.org/", credits.getSpans(0, credits.length(), URLSpan.class)[0].getURL());
		assertTrue(credit.getMovementMethod() instanceof LinkMovementMethod);
	}
}
