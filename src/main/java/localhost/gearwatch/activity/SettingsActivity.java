/*
 * Hosts the preference screen, pinned to portrait, and starts the fetch service each time the
 * screen pauses. The nested fragment loads the preferences resource. For the ringtone, the delay
 * and the notification switch, it installs a change listener and also applies the stored value
 * once, so summaries and enabled states are right when the screen opens and after each edit.
 * Ringtone, vibrate, light and delay are enabled only while the notification switch is on.
 */
package localhost.gearwatch.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import localhost.gearwatch.R;
import localhost.gearwatch.service.FetchService;

public class SettingsActivity extends ActionBarActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Settings screen doesn't rotate
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_settings);

        getSupportActionBar().setTitle("Settings");
    }


    @Override
    public void onPause()
    {
        // Runs on every pause, whether or not anything changed, so the service is started again
        // whenever the settings screen is left or covered.
        FetchService.startService(getApplicationContext());
        super.onPause();
    }


    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Stored values come from the default shared preferences, the same store the
            // preference screen saves into, and are used only for the initial summaries and
            // enabled states.
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // Update the summary for the notification ringtone
            Preference pref = findPreference(getString(R.string.notification_ringtone));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    setRingtoneSummary(preference, (String)newValue);
                    return true;
                }
            });
            // The listener above fires only on later edits, and it receives the new value before
            // it is stored. So the current stored value is applied once here; an unset ringtone
            // reads as an empty string and shows as None.
            setRingtoneSummary(pref, prefs.getString(pref.getKey(), ""));

            // Update the summary for the notification delay
            pref = findPreference(getString(R.string.notification_delay));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference pref,
                                                  Object newValue)
                {
                    setDetectionSummary(pref, (String)newValue);
                    return true;
                }
            });
            // Same pattern for the delay: the stored value sets the summary now, and the listener
            // handles each later change.
            setDetectionSummary(pref, prefs.getString(pref.getKey(), ""));

            // Set the notification settings control
            pref = findPreference(getString(R.string.notification_enabled));
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue)
                {
                    enableNotificationSettings((Boolean)newValue);
                    return true;
                }
            });
            // An unset switch reads as false, so the dependent settings start disabled.
            enableNotificationSettings(prefs.getBoolean(pref.getKey(), false));
        }


        private void enableNotificationSettings(boolean notify)
        {
            findPreference(getString(R.string.notification_ringtone)).setEnabled(notify);
            findPreference(getString(R.string.notification_vibrate)).setEnabled(notify);
            findPreference(getString(R.string.notification_light)).setEnabled(notify);
            findPreference(getString(R.string.notification_delay)).setEnabled(notify);
        }


        private void setRingtoneSummary(Preference pref,
                                        String val)
        {
            String s;

            // Set the summary to the description of the ringtone selected, or "None"

            if (val.isEmpty())
            {
                s = "None";
            }
            else
            {
                Context ctx = getActivity().getApplicationContext();
                Ringtone ringtone = RingtoneManager.getRingtone(ctx, Uri.parse(val));
                s = ringtone.getTitle(ctx);
            }

            pref.setSummary(s);
        }


        private void setDetectionSummary(Preference pref,
                                         String newVal)
        {
            // Entries and values are parallel arrays, so the index of the matching value picks the
            // label at the same index. For example, if newVal equals values[2], the loop breaks
            // with i = 2 and entries[2] becomes the summary.
            String[] entries = getResources().getStringArray(R.array.notification_delay_entries);
            String[] values = getResources().getStringArray(R.array.notification_delay_values);

            // Get the index of the current value

            int i = 0;

            for (String value : values)
            {
                if (newVal.equals(value))
                {
                    break;
                }
                ++i;
            }

            pref.setSummary(entries[i]);
        }
    }
}
