package localhost.gearwatch.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import localhost.gearwatch.R;
import localhost.gearwatch.other.GearAd;
import localhost.gearwatch.service.FetchService;
import localhost.gearwatch.service.NotifyService;
import localhost.gearwatch.storage.Keywords;

public class MainActivity extends ActionBarActivity
{
    // Used for adding, modifying and deleting keywords
    private static final int ACTION_ADD = 0;
    private static final int ACTION_DEL = 1;
    private static final int ACTION_UPD = 2;

    private SectionsPagerAdapter pagerAdapter;
    private List<String> keywordList;
    private ArrayAdapter<String> keywordAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Main screen doesn't rotate
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        Context context = getApplicationContext();

        // Load the default preferences (only happens once per install)
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Show the home icon at the top left
        getSupportActionBar().setIcon(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Load the keywords for the text view and list view
        keywordList = Keywords.Load(context);
        // The adapter wraps keywordList itself, so its add, remove and insert change the list that
        // Keywords.Save writes. It must exist before SectionsPagerAdapter is built, which hands it
        // to KeywordFragment.
        keywordAdapter = new ArrayAdapter<String>(context, R.layout.text_keyword, keywordList);

        // Initialize the adapter that controls the sites
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Link the adapter to the view pager
        ViewPager view = (ViewPager) findViewById(R.id.pager);
        view.setAdapter(pagerAdapter);

        // Notification was clicked, select the page for this site
        String sitename = this.getIntent().getStringExtra("sitename");
        // getPositionByName gives -1 for an unknown or disabled site, and max clamps that to the
        // first page.
        view.setCurrentItem((sitename != null) ? Math.max(pagerAdapter.getPositionByName(sitename), 0) : 0);

        // Load the banner ad
        GearAd.Load(this, R.id.MainActivityAd);

        FetchService.startService(context);
    }


    @Override
    public void onResume()
    {
        Context context = getApplicationContext();

        // Cancel any notifications displayed on the status bar
        NotifyService.cancelNotifications(context);

        // Update the displayed sites based on user settings
        pagerAdapter.updateSites(context);

        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Help/About was selected
        if (id == R.id.action_about)
        {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }

        // Settings was selected
        else if (id == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        // Add keyword was selected
        else if (id == R.id.action_keyword_add)
        {
            // Position -1 and null keywords give an empty edit box, with nothing to replace.
            showDialog(-1, null, AddKeywordDialog.class);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // ----- Keyword add/delete/update methods and dialog box support


    // Called by the various dialogs when the user chooses Yes | OK (or whatever the OK button is)
    public void onDialogPositiveClick(int action,
                                      int position,
                                      String keywords)
    {
        String notice = null;

        switch (action)
        {
            case ACTION_ADD:
                // Add rejects empty input, and rejects text equal to an existing entry with "No
                // change". The list is still saved in every case below.
                if (keywords.length() == 0)
                {
                    notice = "No keywords entered";
                }
                else if (keywordAdapter.getPosition(keywords) < 0)
                {
                    keywordAdapter.add(keywords);
                }
                else
                {
                    notice = "No change";
                }
                break;
            case ACTION_DEL:
                // Removes the first entry equal to the text the dialog was opened with.
                keywordAdapter.remove(keywords);
                break;
            case ACTION_UPD:
                // Update removes the old entry and inserts the new text at the same position.
                // Empty text turns the edit into a deletion. Example: editing "a b" at position 2
                // to "c" leaves "c" at position 2.
                String old = keywordAdapter.getItem(position);
                keywordAdapter.remove(old);
                if (keywords.length() != 0)
                {
                    keywordAdapter.insert(keywords, position);
                }
                else
                {
                    notice = "Removed \"" + old + "\"";
                }
                break;
        }

        // Save the keywords to persistent storage
        Keywords.Save(this, keywordList);

        // Notify the user if necessary
        if (notice != null)
        {
            Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
        }
    }


    // Called by the dialog boxes when the user chooses No | Cancel
    public void onDialogNegativeClick()
    {
        Toast.makeText(this, "Canceled", Toast.LENGTH_SHORT).show();
    }


    /**
     * Creates the dialog by reflection, so the class must be a KeywordDialog with a public
     * no-argument constructor. Any failure is dropped and reported only by returning false.
     */
    public boolean showDialog(int position,
                              String s,
                              Class<?> dialogType)
    {
        boolean shown = false;
        try
        {
            // Build a polymorphic keyword dialog box
            KeywordDialog dialog = (KeywordDialog)dialogType.newInstance();
            // Arguments are set before show so onCreateDialog can read them.
            dialog.setArguments(dialog.makeArguments(position, s));
            dialog.show(getSupportFragmentManager(), dialogType.toString());
            shown = true;
        }
        catch (Exception e)
        {
            // NOP
        }
        return shown;
    }


    // This class controls the sites that can be viewed at the bottom of the main screen
    // The 'available' list is the sites that *could* be shown if enabled in settings
    // The 'enabled' list is the actual sites that are being shown
    // Also manages the keywords page, which is required and always the last page
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Pairs a site with its deal fragment. Both are created once in the constructor and reused
         * each time the enabled list is rebuilt.
         */
        private class SiteFragment
        {
            public FetchService.SiteInfo info;
            public Fragment fragment;
        }


        // Holds the available and enabled site lists
        private class Sites
        {
            public List<SiteFragment> available;
            public List<SiteFragment> enabled;
        }


        Sites sites;
        Fragment keywordFragment;

        /**
         * Rebuilds the shown list from available, keeping its order. A site shows only when its
         * "site_enabled_<name>" preference is true, default false. Runs on every onResume, so
         * settings changes take effect on return.
         */
        public void updateSites(Context context)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            sites.enabled = new LinkedList<SiteFragment>();

            for (SiteFragment sf : sites.available)
            {
                if (prefs.getBoolean("site_enabled_" + sf.info.name, false))
                {
                    sites.enabled.add(sf);
                }
            }

            // Because getItemPosition returns POSITION_NONE, every page is recreated after this.
            super.notifyDataSetChanged();
        }


        SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);


            Context context = MainActivity.this.getApplicationContext();

            // Build the full list of available sites

            sites = new Sites();
            sites.available = new ArrayList<SiteFragment>(3);

            for (FetchService.SiteInfo s : FetchService.getSiteInfo(context))
            {
                SiteFragment sf = new SiteFragment();

                sf.info = s;
                sf.fragment = DealFragment.newInstance(s.name);

                sites.available.add(sf);
            }

            keywordFragment = KeywordFragment.newInstance(keywordAdapter);

            // Build the list of enabled sites that are actually displayed

            updateSites(context);
        }


        /**
         * Returns the index within the enabled list, or -1 if no enabled site has that name.
         */
        public int getPositionByName(String name)
        {
            int ret = -1;

            for (int n = 0; n < sites.enabled.size(); ++n)
            {
                SiteFragment sf = sites.enabled.get(n);

                if (sf.info.name.equals(name))
                {
                    ret = n;
                    break;
                }
            }

            return ret;
        }


        // This gets called when notifyDataSetChanged() is called, so always force a reset
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }


        @Override
        public Fragment getItem(int position)
        {
            // This should never fall off the end...

            Fragment fragment;

            // Positions below the enabled count are sites. Position equal to the count is the
            // keywords page, matching getCount.
            if (position < sites.enabled.size())
            {
                // Get a deal fragment for the site
                fragment = sites.enabled.get(position).fragment;
            }
            else
            {
                // Get the keywords fragment
                fragment = keywordFragment;
            }

            return fragment;
        }


        @Override
        public int getCount()
        {
            // Sites plus keywords
            return sites.enabled.size() + 1;
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            // This should never fall off the end...

            String title;

            if (position < sites.enabled.size())
            {
                // Site display name in caps
                title = sites.enabled.get(position).info.disp;
            }
            else
            {
                title = "Keywords";
            }

            // Site display names and "Keywords" both appear in upper case.
            return title.toUpperCase();
        }
    }

    /**
     * Base of the keyword dialogs. The host must be MainActivity, or the cast in onAttach throws.
     */
    public static class KeywordDialog extends DialogFragment
    {
        protected MainActivity activity;


        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            this.activity = (MainActivity)activity;
        }


        /**
         * Position and keywords travel as fragment arguments, which are kept when the dialog
         * fragment is recreated.
         */
        public Bundle makeArguments(int position,
                                     String s)
        {
            Bundle b = new Bundle();
            b.putInt(ARG_POSITION, position);
            b.putString(ARG_KEYWORDS, s);
            return b;
        }


        protected AlertDialog.Builder build(final int action,
                                            String title,
                                            String prompt,
                                            int textPosId,
                                            int textNegId)
        {
            // Create a basic dialog with this title and the provided prompt
            AlertDialog.Builder b = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(prompt)

                    // Add the positive button and click listener
                    .setPositiveButton(textPosId, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            // Reports the keywords from the arguments, the text given when the
                            // dialog was opened. Delete relies on this.
                            activity.onDialogPositiveClick(action,
                                    KeywordDialog.this.getArguments().getInt(ARG_POSITION),
                                    KeywordDialog.this.getArguments().getString(ARG_KEYWORDS));
                        }
                    })

                    // Add the negative button and click listener
                    .setNegativeButton(textNegId, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            activity.onDialogNegativeClick();
                        }
                    });

            return b;
        }
    }


    // Asks the user for more keywords to monitor
    public static class AddKeywordDialog extends InputKeywordDialog
    {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return create(build(ACTION_ADD, "Add keywords"));
        }
    }


    // Asks the user for modified keywords to monitor
    public static class EditKeywordDialog extends InputKeywordDialog
    {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return create(build(ACTION_UPD, "Edit keywords"));
        }
    }


    // Base class for add and edit - provides an edit text box for the user to enter keywords
    public static class InputKeywordDialog extends KeywordDialog
    {
        private EditText edit;


        /**
         * Replaces the base positive listener so OK reports the edit box text rather than the
         * keywords passed in the arguments.
         */
        public AlertDialog.Builder build(final int action,
                                         String title)
        {
            AlertDialog.Builder b = build(action, title, "Enter keyword(s):",
                    android.R.string.ok, android.R.string.cancel)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {
                                    activity.onDialogPositiveClick(action,
                                            InputKeywordDialog.this.getArguments().getInt(ARG_POSITION),
                                            InputKeywordDialog.this.edit.getText().toString());
                                }
                            });

            // Add an edit box to the dialog box

            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.FILL_PARENT);

            edit = new EditText(b.getContext());

            // Load the current keywords if editing
            String keywords = getArguments().getString(ARG_KEYWORDS);
            if (keywords != null)
            {
                edit.setText(keywords);
                edit.setSelection(edit.getText().length());
            }

            // Single line edit box filling the dialog
            edit.setSingleLine(true);
            edit.setLayoutParams(lp);

            // Add the edit box to the dialog
            b.setView(edit);

            return b;
        }


        Dialog create(AlertDialog.Builder b)
        {
            Dialog dialog = b.create();
            // Moves the cursor to the end of the loaded text once the dialog is built.
            edit.setSelection(edit.getText().length());
            return dialog;
        }
    }


    // Confirm the user wants to delete the keywords
    public static class DeleteKeywordDialog extends KeywordDialog
    {
        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return build(ACTION_DEL, "Delete keywords",
                    "Do you want to delete \"" + getArguments().getString(ARG_KEYWORDS) + "\"?",
                    android.R.string.yes, android.R.string.no)
                    .create();
        }
    }


    // Argument keys for the keyword dialogs
    private static final String ARG_POSITION = "position";
    private static final String ARG_KEYWORDS = "keywords";
}
