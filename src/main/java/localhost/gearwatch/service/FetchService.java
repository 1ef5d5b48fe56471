/*
 * Refreshes the cached deal for each enabled site, then starts the notification service and
 * schedules its own next wake-up. A site is scraped only when its cached deal is missing, expired
 * or expiring more than 20 minutes ahead. A failed scrape removes the deal from DealCache, and a
 * successful one is stored. scheduleNextRun sets an alarm that broadcasts the fetch action back to
 * Receiver, which restarts this service under a wake lock.
 */
package localhost.gearwatch.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import localhost.gearwatch.R;
import localhost.gearwatch.scraper.ODATScraper;
import localhost.gearwatch.scraper.SACParser;
import localhost.gearwatch.scraper.WMParser;
import localhost.gearwatch.storage.DealCache;

public class FetchService extends IntentService {

	/**
	 * 1200000 ms is 20 minutes: the longest gap between runs and the furthest-ahead expiry trusted
	 * without refetching.
	 */
	private static final long FETCH_MAX_EXPIRES = 1200000;
	/**
	 * 30000 ms: the retry delay for a site with no cached deal and the grace added to every new
	 * deal's expiry.
	 */
	private static final long FETCH_DELAY = 30000;

	public static class SiteInfo {
		public final int id;
		public final String name;
		public final String disp;
		public final ODATScraper.Parser parser;

		public SiteInfo(String _name, String _disp, ODATScraper.Parser _parser) {
			// The hash of the short name serves as notification id and PendingIntent request code,
			// so each site's notification replaces only its own.
			id = _name.hashCode();
			name = _name;
			disp = _disp;
			parser = _parser;
		}
	}

	public static List<SiteInfo> getSiteInfo(Context ctx) {
		List<SiteInfo> siteInfo = new ArrayList<>(3);
		siteInfo.add(new SiteInfo("sac", ctx.getString(R.string.site_name_sac), new SACParser()));
		siteInfo.add(new SiteInfo("wm", ctx.getString(R.string.site_name_wm), new WMParser()));
		return siteInfo;
	}

	public static void startService(Context ctx) {
		startService(ctx, ctx.getString(R.string.intent_action_prefix) + ctx.getString(R.string.intent_action_fetch), null, null);
	}

	private static void scheduleNextRun(Context ctx, DealCache cache, Long earliest) {
		long now = DealCache.now();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		for (SiteInfo site : getSiteInfo(ctx)) {
			if (prefs.getBoolean("site_enabled_" + site.name, false)) {
				ContentValues deal = cache.getDeal(site.name);
				if (deal == null) earliest = now + FETCH_DELAY;
				else {
					long expires = deal.getAsLong("expires");
					if (earliest == null || expires < earliest) earliest = expires;
				}
			}
		}

		if (earliest != null) {
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, getStartIntent(ctx, ctx.getString(R.string.intent_action_prefix) + ctx.getString(R.string.intent_action_fetch), null, null), PendingIntent.FLAG_UPDATE_CURRENT);
			// Caps the delay at 20 minutes: a deal expiring in 5 minutes wakes the service in 5,
			// one expiring in an hour wakes it in 20; an expiry already past gives a past trigger,
			// which fires at once.
			long trigger = SystemClock.elapsedRealtime() + Math.min(earliest - now, FETCH_MAX_EXPIRES);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				int window = Integer.parseInt(prefs.getString(
						ctx.getString(R.string.notification_delay),
						ctx.getString(R.string.notification_delay_default_value)));
				// The preference gives the window in milliseconds within which the system may
				// deliver the alarm; an overdue expiry gets no window.
				am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, earliest > now ? window : 0, pi);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, pi);
			}
			Log.d(ctx.getPackageName(), "Scheduled fetch service for wake up in " + ((earliest - now) / 1000) + " seconds");
		}
	}

	public FetchService() {
		super("FetchService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		Log.v(ctx.getPackageName(), "Started fetch service");

		DealCache cache = new DealCache(ctx);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		for (SiteInfo site : getSiteInfo(ctx)) {
			ODATScraper scraper = null;

			if (prefs.getBoolean("site_enabled_" + site.name, false)) {
				ContentValues olddeal = cache.getDeal(site.name);
				long expires = olddeal != null ? olddeal.getAsLong("expires") : 0;
				long now = DealCache.now();

				// if we have old data, skip if its within our threshold
				if (expires < now || expires > now + FETCH_MAX_EXPIRES) {
					try {
						scraper = new ODATScraper(site.parser);
					} catch (IOException e) {
						// no network?
					} catch (NullPointerException e) {
						// expected page elements not found
					}

					if (scraper == null) cache.removeDeal(site.name);
					else {
						long wait = now + FETCH_DELAY;

						ContentValues newdeal = new ContentValues();
						newdeal.put("dealid", site.name);
						newdeal.put("dealurl", scraper.getDealUrl());
						newdeal.put("product", scraper.getName());
						newdeal.put("price", scraper.getPrice());
						newdeal.put("origprice", scraper.getOriginalPrice());
						newdeal.put("discount", scraper.getDiscount());
						newdeal.put("imageurl", scraper.getImageUrl());
						if (scraper.getTimeout() != null) {
							long timeout = 0;
							try {
								// The timer text is taken as seconds, and text that is not a plain
								// integer leaves timeout at 0; "600" makes the deal expire 630000
								// ms from now.
								timeout = Long.parseLong(scraper.getTimeout());
								timeout *= 1000;
							} catch (NumberFormatException ignored) {
							}
							wait += timeout;
						}
						newdeal.put("expires", wait);
						newdeal.put("notified", "false");

						// Same product at the same price keeps the old notified flag, so a deal
						// already seen or dismissed does not alert again after a refetch.
						if (olddeal != null && newdeal.getAsString("product")
								.equals(olddeal.getAsString("product"))
								&& newdeal.getAsString("price")
								.equals(olddeal.getAsString("price"))) {
							newdeal.put("notified", olddeal.getAsString("notified"));
						}

						cache.putDeal(newdeal);
					}
				}
			}
		}

		NotifyService.startService(ctx);

		scheduleNextRun(ctx, cache, null);

		// Releases the wake lock that Receiver took in startWakefulService, so it has to follow
		// all the work above.
		Receiver.completeWakefulIntent(intent);
		Log.v(ctx.getPackageName(), "Ended fetch service");
	}
}
