/*
 * Checks which fetched deals raise notifications. setUp fetches both sites' deals once, and the
 * DealSites server stays open until tearDown. notifyDeals then saves the given keyword lines, runs
 * NotifyService and returns the notification posted for wm, or null if there is none. set changes
 * a boolean setting by its key resource before a run.
 */
package localhost.gearwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import dealsites.DealSites;
import localhost.gearwatch.activity.MainActivity;
import localhost.gearwatch.service.FetchService;
import localhost.gearwatch.service.NotifyService;
import localhost.gearwatch.storage.DealCache;
import localhost.gearwatch.storage.Keywords;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

	/**
	 * The tests find wm's notification under the hash of its site id.
	 */
	private static final int WM = "wm".hashCode();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private DealCache cache;
	private ShadowNotificationManager notifications;
	private DealSites sites;

	/** Fetches both sites' deals, with no keyword lines yet. */
	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
		cache = new DealCache(ctx);
		notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		sites = new DealSites(Host.sites(tmp.getRoot().toPath()));
		FetchService.startService(ctx);
		Host.runStartedServices();
	}

	@After
	public void tearDown() {
		sites.close();
	}

	private Notification notifyDeals(String... lines) throws Exception {
		Keywords.Save(ctx, Arrays.asList(lines));
		NotifyService.startService(ctx);
		Host.runStartedServices();
		return notifications.getNotification(WM);
	}

	private void set(int key, boolean value) {
		// commit writes at once, so the next service run reads the new value.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(key), value).commit();
	}

	@Test
	public void aMatchingNewDealIsNotifiedAndOpensItsSitesPage() throws Exception {
		Notification n = notifyDeals("camp stove");
		assertNotNull(n);
		assertEquals("Whiskey Militia", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Steel Camp Stove", n.extras.getString(Notification.EXTRA_TEXT));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		// opening the app clears the notification and keeps the deal from being posted again
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertEquals("true", cache.getDeal("wm").getAsString("notified"));
		// The same line again posts nothing, because the deal is now marked notified.
		assertNull(notifyDeals("camp stove"));
	}

	@Test
	public void aLineMatchesOnlyWhenAllItsWordsAreInTheProduct() throws Exception {
		assertNull(notifyDeals("camp fleece"));
		// "STOVE steel" matches despite its case and word order; "camp fleece" fails, since the
		// product has no "fleece".
		assertNotNull(notifyDeals("camp fleece", "STOVE steel"));
		// a site that no longer qualifies loses its notification
		assertNull(notifyDeals("jacket"));
	}

	@Test
	public void noLinesNotifyNothingUnlessKeywordsAreIgnored() throws Exception {
		assertNull(notifyDeals());
		set(R.string.ignore_terms, true);
		assertNotNull(notifyDeals());
	}

	@Test
	public void notificationsOffClearsThemAll() throws Exception {
		notifyDeals("stove", "jacket");
		// One notification per site: "stove" matches wm and "jacket" matches sac.
		assertEquals(2, notifications.getAllNotifications().size());
		set(R.string.notification_enabled, false);
		notifyDeals("stove", "jacket");
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void dismissingMarksTheDealNotified() throws Exception {
		// Dismissing sends the deleteIntent, which starts a service that Host then runs.
		notifyDeals("stove").deleteIntent.send();
		Host.runStartedServices();
		assertEquals("true", cache.getDeal("wm").getAsString("notified"));
		assertNull(notifications.getNotification(WM));
	}
}
