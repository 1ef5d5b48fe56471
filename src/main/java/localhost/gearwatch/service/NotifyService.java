/*
 * Posts one notification per enabled site whose cached deal is not yet marked notified and matches
 * the user's keyword lines, and cancels the notification for every other site. onHandleIntent
 * checks the master preference first and clears all notifications when it is off. Dismissing a
 * notification starts CanceledNotification, which marks that deal notified in DealCache so later
 * runs stay silent until FetchService stores a fresh deal.
 */
package localhost.gearwatch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import localhost.gearwatch.R;
import localhost.gearwatch.activity.MainActivity;
import localhost.gearwatch.storage.DealCache;
import localhost.gearwatch.storage.Keywords;

public class NotifyService extends IntentService {

	/**
	 * Target of each notification's delete intent; the siteid default of 0 applies only when the
	 * extra is absent.
	 */
	public static class CanceledNotification extends android.app.IntentService {
		@Override
		public void onHandleIntent(Intent intent) {
			NotifyService.cancelNotification(getApplicationContext(), intent.getStringExtra("sitename"), intent.getIntExtra("siteid", 0));
		}

		public CanceledNotification() {
			super(".service.NotifyService.CanceledNotification");
		}
	}

	public static void startService(Context ctx) {
		startService(ctx, ctx.getString(R.string.intent_action_prefix) + ctx.getString(R.string.intent_action_notify), null, null);
	}

	/**
	 * Marking the deal notified stops later runs from reposting it; a site with no cached deal
	 * just has its notification cancelled.
	 */
	public static void cancelNotification(Context ctx, String name, int id) {
		DealCache cache = new DealCache(ctx);
		ContentValues deal = cache.getDeal(name);
		if (deal != null) {
			deal.put("notified", "true");
			cache.putDeal(deal);
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	public static void cancelNotifications(Context ctx) {
		for (FetchService.SiteInfo site : FetchService.getSiteInfo(ctx)) {
			cancelNotification(ctx, site.name, site.id);
		}
	}

	private void updateNotification(Context ctx, SharedPreferences prefs, FetchService.SiteInfo site, ContentValues deal) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Tapping the notification opens MainActivity in a fresh task with the site's name and id
		// as extras.
		Intent intent = new Intent(ctx, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra("sitename", site.name)
				.putExtra("siteid", site.id);

		Intent delete = new Intent(ctx, CanceledNotification.class)
				.putExtra("sitename", site.name)
				.putExtra("siteid", site.id);

		// Using site.id as request code gives each site its own PendingIntents, and
		// FLAG_UPDATE_CURRENT refreshes their extras when that site is notified again;
		// only-alert-once keeps reposts of a shown notification silent.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
				.setContentTitle(site.disp)
				.setContentText(deal.getAsString("product"))
				.setSmallIcon(R.drawable.ic_stat_notify_deal)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true)
				.setContentIntent(PendingIntent.getActivity(ctx, site.id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDeleteIntent(PendingIntent.getService(ctx, site.id, delete, PendingIntent.FLAG_UPDATE_CURRENT));

		// Builds the defaults bitmask from two preferences, e.g. both on gives DEFAULT_VIBRATE |
		// DEFAULT_LIGHTS.
		int notifyDefault = 0;
		if (prefs.getBoolean(getString(R.string.notification_vibrate), false))
			notifyDefault |= Notification.DEFAULT_VIBRATE;
		if (prefs.getBoolean(getString(R.string.notification_light), false))
			notifyDefault |= Notification.DEFAULT_LIGHTS;
		nb.setDefaults(notifyDefault);

		// The ringtone preference holds a URI string; with none saved the system default
		// notification sound is used.
		Uri soundUri = Uri.parse(prefs.getString(getString(R.string.notification_ringtone), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
		nb.setSound(soundUri);

		// Posting under site.id replaces this site's earlier notification instead of adding
		// another.
		nm.notify(site.id, nb.build());
	}

	/**
	 * With filterByKeywords false, every deal matches. Otherwise a deal matches when all
	 * whitespace-separated words of any one keyword line occur in the product name, ignoring case.
	 * E.g. "red jacket" matches "Red Down Jacket". No lines means no match, and a blank line
	 * matches everything.
	 */
	private static boolean dealMatches(ContentValues deal, List<String> keywords, boolean filterByKeywords) {
		String product = deal.getAsString("product").toLowerCase();
		boolean match = !filterByKeywords;
		if (filterByKeywords) {
			for (String keywordline : keywords) {
				match = true;
				// Splitting on single whitespace characters turns runs of spaces into empty
				// tokens; contains of an empty string is true, so they never block a match.
				for (String keywordword : keywordline.toLowerCase().split("\\s")) {
					if (!product.contains(keywordword)) {
						match = false;
						break;
					}
				}
				if (match) break;
			}
		}
		return match;
	}

	private void updateNotifications(Context ctx, SharedPreferences prefs) {
		List<String> keywords = Keywords.Load(ctx);
		// The ignore-terms preference turns filtering off, so every unnotified deal is shown.
		boolean filterByKeywords = !prefs.getBoolean(ctx.getString(R.string.ignore_terms), false);
		DealCache cache = new DealCache(ctx);

		for (FetchService.SiteInfo site : FetchService.getSiteInfo(ctx)) {
			boolean notified = false;

			if (prefs.getBoolean("site_enabled_" + site.name, false)) {
				ContentValues deal = cache.getDeal(site.name);
				if (deal != null && deal.getAsString("notified").equals("false") && dealMatches(deal, keywords, filterByKeywords)) {
					updateNotification(ctx, prefs, site, deal);
					notified = true;
				}
			}

			// A site that is disabled, has no deal, was already notified or does not match has its
			// notification cancelled.
			if (!notified) {
				NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(site.id);
			}
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		Log.v(ctx.getPackageName(), "Started notify service");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		if (prefs.getBoolean(getString(R.string.notification_enabled), false)) updateNotifications(ctx, prefs);
		else {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}

		Log.v(ctx.getPackageName(), "Ended notify service");
		Receiver.completeWakefulIntent(intent);
	}

	public NotifyService() {
		super("NotifyService");
	}
}
