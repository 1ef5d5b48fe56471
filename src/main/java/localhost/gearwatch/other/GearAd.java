package localhost.gearwatch.other;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GearAd {

	/**
	 * The id must name an AdView in the activity's current layout, or the cast or load call fails.
	 */
	public static void Load(Activity act, int id) {

		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView) act.findViewById(id);
		AdRequest.Builder builder = new AdRequest.Builder();
		adView.loadAd(builder.build());
	}

}
