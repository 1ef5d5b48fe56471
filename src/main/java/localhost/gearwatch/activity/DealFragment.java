package localhost.gearwatch.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import localhost.gearwatch.R;
import localhost.gearwatch.other.UrlImage;
import localhost.gearwatch.service.FetchService;
import localhost.gearwatch.storage.DealCache;

/**
 * Shows one deal, found by the "dealid" argument. It is reloaded from DealCache on resume and on
 * every notify broadcast, and an expiry countdown is refreshed every 500 ms while resumed.
 */
public class DealFragment extends Fragment
{
    private String dealId;
    private ContentValues values;
    private View view;
    private int expiryColor;


    // Factory method to build a new instance using the deal identifier
    public static DealFragment newInstance(String dealId)
    {
        DealFragment fragment = new DealFragment();

        Bundle args = new Bundle();
        args.putString("dealid", dealId);
        fragment.setArguments(args);

        return fragment;
    }


    // Service to receive notifications of deals being updated
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // The broadcast carries no deal data. The deal is reread from the cache, so any
            // matching intent refreshes every resumed page.
            populateValues();
            populateView();
        }
    };


    @Override
    public void onResume()
    {
        // The id comes only from the arguments set by newInstance.
        dealId = getArguments().getString("dealid");

        // Subscribe to deal updates
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                receiver,
                new IntentFilter(getString(R.string.intent_action_prefix) + getString(R.string.intent_action_notify))
        );

        // values is null when the cache has no deal for this id. populateView then leaves the
        // layout untouched and the timer skips its update.
        populateValues();
        populateView();

        // Start the timer for updating the expiry time
        timer.run();

        super.onResume();
    }


    @Override
    public void onPause()
    {
        // Stop the timer
        handler.removeCallbacks(timer);

        // Unsubscribe from deal updates
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);

        super.onPause();
    }


    private void populateValues()
    {
        // Load deal information
        DealCache cache = new DealCache(getActivity().getApplicationContext());
        values = cache.getDeal(dealId);
    }


    private void populateView()
    {
        if (values != null)
        {
            // "Click" listener that starts the browser with the deal url
            View.OnClickListener listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The url is read at click time, so it follows the latest values after a
                    // refresh.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(values.getAsString("dealurl"))));
                }
            };

            // Set the values on the view

            TextView tv;

            tv = (TextView) view.findViewById(R.id.dealTitleText);
            tv.setText(values.getAsString("product"));
            tv.setOnClickListener(listener);

            tv = (TextView) view.findViewById(R.id.dealPriceText);
            tv.setText("$" + values.getAsString("price"));

            tv = (TextView) view.findViewById(R.id.dealDiscountText);
            tv.setText(values.getAsString("discount") + "% off");

            tv = (TextView) view.findViewById(R.id.dealOrigPriceText);
            tv.setText("$" + values.getAsString("origprice"));
            // OR keeps the existing paint flags and adds strike-through for the original price.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            tv = (TextView) view.findViewById(R.id.dealExpiresText);
            tv.setText("Time Remaining: ");

            ImageView iv = (ImageView) view.findViewById(R.id.dealImageView);
            iv.setOnClickListener(listener);
            UrlImage.setView(iv, dealId, values.getAsString("imageurl"));
        }
    }


    private Handler handler = new Handler();
    /**
     * Reposts itself every 500 ms from onResume until onPause removes it. Its two flags persist
     * across ticks and pauses.
     */
    private Runnable timer = new Runnable()
    {
        private boolean fetched = false;
        private boolean showing = true;

        @Override
        public void run()
        {
            // Update the expiry time every half-second

            if (values != null)
            {
                long now = DealCache.now();
                long expires = values.getAsLong("expires");

                // Update the time remaining as minutes:seconds
                long expiry = Math.max((expires - now) / 1000, 0);
                TextView tv = (TextView) view.findViewById(R.id.dealExpiryText);
                // Example: expires - now = 125400 ms gives 125 s, shown as "2:05". A past expiry
                // clamps to "0:00".
                tv.setText(String.format("%d:%02d", expiry / 60, expiry % 60));

                // When below ninety seconds, blink the text red
                if (expiry > 90)
                {
                    tv.setTextColor(expiryColor);
                }
                else
                {
                    // Alternates on each 500 ms tick, so each colour holds half a second. Above 90
                    // s, expiryColor restores the colour captured in onCreateView.
                    tv.setTextColor(showing ? expiryColor : Color.RED);
                    showing = !showing;
                }

                // Once the deal has been expired for more than five seconds, re-fetch once
                long remaining = expires - now;
                // The flag resets while the deal is less than 5 s past expiry, so a refetched deal
                // with a new expiry can start one more fetch when it lapses in turn.
                if (remaining > -5000)
                {
                    // Not yet time to re-fetch
                    fetched = false;
                }
                else if (!fetched)
                {
                    // Time to start the re-fetch, do it only once
                    FetchService.startService(getActivity().getApplicationContext());
                    fetched = true;
                }
            }

            // Schedule the next update
            handler.postDelayed(this, 500);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The pager attaches the view itself, so it is not attached to the container here. The
        // expiry colour is captured before any blinking changes it.
        this.view = inflater.inflate(R.layout.fragment_deal, container, false);

        // Get the current text color for restoring it later
        expiryColor = ((TextView) this.view.findViewById(R.id.dealExpiryText)).getCurrentTextColor();

        return this.view;
    }
}
