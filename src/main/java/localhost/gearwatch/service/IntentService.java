/*
 * Base class for the app's intent services, plus the broadcast receivers that start them.
 * startService sends an intent aimed at Receiver, which picks FetchService or NotifyService by the
 * intent's action. It starts that service holding a wake lock, which the service has to release
 * through completeWakefulIntent.
 */
package localhost.gearwatch.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import localhost.gearwatch.R;

public abstract class IntentService extends android.app.IntentService {

	public static class Receiver extends WakefulBroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.v(ctx.getPackageName(), "Received intent: " + intent.getAction());
			if (intent.getAction().equals(ctx.getString(R.string.intent_action_prefix) + ctx.getString(R.string.intent_action_fetch))) {
				// setClass retargets the received intent at the service while keeping its action,
				// data and extras.
				startWakefulService(ctx, intent.setClass(ctx, FetchService.class));
			} else if (intent.getAction().equals(ctx.getString(R.string.intent_action_prefix) + ctx.getString(R.string.intent_action_notify))) {
				startWakefulService(ctx, intent.setClass(ctx, NotifyService.class));
			}
		}
	}

	public static class BootReceiver extends WakefulBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast this receiver gets starts a fetch by broadcasting the fetch action to
			// Receiver.
			FetchService.startService(context);
		}
	}

	public static Intent getStartIntent(Context context, String action, String data, Bundle extra) {
		Intent intent = new Intent(context, Receiver.class);
		if (action != null)
			intent.setAction(action);
		if (data != null)
			intent.setData(Uri.parse(data));
		if (extra != null)
			intent.putExtras(extra);
		// Restricting the intent to this package limits delivery to the app's own receivers.
		intent.setPackage(context.getPackageName());
		return intent;
	}

	public Intent getStartIntent(String action, String data, Bundle extra) {
		return getStartIntent(getApplicationContext(), action, data, extra);
	}

	public static void startService(Context context, String action, String data, Bundle extra) {
		Intent intent = getStartIntent(context, action, data, extra);
		Log.v(context.getPackageName(), "Sending intent: " + action);
		context.sendBroadcast(intent);
		// The same intent is also sent to receivers registered with LocalBroadcastManager.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void startService(String action, String data, Bundle extra) {
		startService(getApplicationContext(), action, data, extra);
	}

	public IntentService(String _name) {
		super(_name);
	}
}
