/*
 * Checks the deal fetch from start to screen. Each test copies the site pages into a fresh
 * temporary folder and serves them through DealSites only while FetchService runs. It then reads
 * what the fetch left in DealCache, the alarm it scheduled and what MainActivity's deal pages
 * show. Fetches are started the ways the app meets them: directly, by the boot broadcast, or by
 * firing the scheduled alarm. Tests edit or delete the copied pages between fetches to make a site
 * change its deal or fail.
 */
package localhost.gearwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import dealsites.DealSites;
import localhost.gearwatch.activity.MainActivity;
import localhost.gearwatch.service.FetchService;
import localhost.gearwatch.storage.DealCache;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private DealCache cache;
	private Path root;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Writes the preference defaults before any service reads them, so the fetch sees the
		// app's default settings.
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
		cache = new DealCache(ctx);
		// A fresh copy per test, so pages edited by one test never reach another.
		root = Host.sites(tmp.getRoot().toPath());
	}

	/**
	 * Lets a start step be a lambda that throws checked exceptions, which Runnable can't.
	 */
	private interface Start {
		void run() throws Exception;
	}

	/** Serves the site pages while a fetch runs, started as the app, the system or an alarm starts it. */
	private void fetch(Start start) throws Exception {
		// The server and its proxy settings exist only inside this block, so the started services
		// must run before it closes.
		try (DealSites sites = new DealSites(root)) {
			start.run();
			Host.runStartedServices();
		}
	}

	private void fetch() throws Exception {
		fetch(() -> FetchService.startService(ctx));
	}

	private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private long nextAlarmIn() {
		// The alarm's trigger time is on the elapsed-realtime clock, so subtracting the current
		// elapsedRealtime gives the delay in milliseconds.
		return nextAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
	}

	/** Makes the cached deal due for a refetch, as its expiry passing would. */
	private void expire(String site, String notified) {
		ContentValues deal = cache.getDeal(site);
		// Zero lies before any DealCache.now(), so the next fetch treats the deal as due.
		deal.put("expires", 0);
		deal.put("notified", notified);
		cache.putDeal(deal);
	}

	@Test
	public void fetchCachesEachSitesDealAndSchedulesTheNextRun() throws Exception {
		long now = DealCache.now();
		fetch(() -> ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));

		ContentValues sac = cache.getDeal("sac");
		assertEquals("Red Down Jacket", sac.getAsString("product"));
		assertEquals("59.95", sac.getAsString("price"));
		assertEquals("200.00", sac.getAsString("origprice"));
		assertEquals("70", sac.getAsString("discount"));
		assertEquals("http://www.steepandcheap.com/img/jacket.png", sac.getAsString("imageurl"));
		assertEquals("false", sac.getAsString("notified"));
		// 600 s from the page, plus the 30 s fetch delay
		assertTrue(Math.abs(sac.getAsLong("expires") - (now + 630000)) < 2000);
		assertEquals("Steel Camp Stove", cache.getDeal("wm").getAsString("product"));
		// the alarm wakes the fetch when the first deal ends
		assertTrue(Math.abs(nextAlarmIn() - 630000) < 2000);
	}

	@Test
	public void refetchKeepsTheNotifiedFlagOnlyForTheSameDeal() throws Exception {
		fetch();
		expire("sac", "true");
		expire("wm", "true");
		// Only the wm page changes, so sac refetches the same deal while wm gets a new product.
		Host.edit(root, "www.whiskeymilitia.com/index.html", "Steel Camp Stove", "Titanium Spork");
		// Firing the alarm's PendingIntent starts the fetch just as the scheduled alarm would.
		fetch(() -> nextAlarm().operation.send());
		assertEquals("true", cache.getDeal("sac").getAsString("notified"));
		assertEquals("Titanium Spork", cache.getDeal("wm").getAsString("product"));
		assertEquals("false", cache.getDeal("wm").getAsString("notified"));
	}

	@Test
	public void aFailedFetchDropsTheDealAndRetriesSoon() throws Exception {
		fetch();
		expire("sac", "false");
		expire("wm", "false");
		// With the page gone the server answers 404, and with the image id renamed the wm page
		// can't be parsed, so both fetches fail.
		Files.delete(root.resolve("www.steepandcheap.com/current-steal"));
		Host.edit(root, "www.whiskeymilitia.com/index.html", "id=\"item_image\"", "id=\"no_image\"");
		fetch();
		assertNull(cache.getDeal("sac"));
		assertNull(cache.getDeal("wm"));
		// 30000 ms, far below the 630000 ms of a working fetch.
		assertTrue(Math.abs(nextAlarmIn() - 30000) < 2000);
	}

	@Test
	public void dealPageShowsTheFetchedDealAndOpensIt() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		fetch();
		// the countdown ticks every 500 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		View page = page(activity, "sac");
		assertEquals("$59.95", text(page, R.id.dealPriceText));
		assertEquals("70% off", text(page, R.id.dealDiscountText));
		TextView orig = (TextView) page.findViewById(R.id.dealOrigPriceText);
		assertEquals("$200.00", orig.getText().toString());
		assertTrue((orig.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// 630 s is 10:30; the pattern accepts 10:20 to 10:39 to allow for time spent in the test.
		assertTrue(text(page, R.id.dealExpiryText), text(page, R.id.dealExpiryText).matches("10:[23]\\d"));
		assertEquals("$26.55", text(page(activity, "wm"), R.id.dealPriceText));
		assertEquals("67% off", text(page(activity, "wm"), R.id.dealDiscountText));

		page.findViewById(R.id.dealTitleText).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(cache.getDeal("sac").getAsString("dealurl"), view.getDataString());

		// the image is downloaded once, into the cache dir
		File[] images = null;
		// The image arrives off the main thread, so this polls up to 100 times at 50 ms, about 5
		// seconds.
		for (int i = 0; i < 100 && (images == null || images.length == 0); i++) {
			Thread.sleep(50);
			images = ctx.getCacheDir().listFiles((dir, name) -> name.startsWith("sac.image."));
		}
		assertEquals(1, images.length);
	}

	private static View page(MainActivity activity, String site) {
		// getFragments may hold nulls, and only deal pages carry a "dealid" argument.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f != null && f.getArguments() != null && site.equals(f.getArguments().getString("dealid")))
				return f.getView();
		throw new AssertionError("no page for " + site);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}
}
