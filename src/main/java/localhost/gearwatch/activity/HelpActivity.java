/*
 * Shows the help screen in portrait. It fills the version label with the version name from the
 * package manager and turns web addresses in the about text into links. The credit text gets a
 * link movement method so the links it already holds can be tapped.
 */
package localhost.gearwatch.activity;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import localhost.gearwatch.R;

public class HelpActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Help screen doesn't rotate
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_help);

        String version;
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        }
        catch (Exception e)
        {
            // If the package lookup throws, the version label is set to an empty string and the
            // rest of the screen still loads.
            version = "";
        }

        ((TextView)findViewById(R.id.appVersion)).setText(version);
        Linkify.addLinks((TextView)findViewById(R.id.aboutText), Linkify.WEB_URLS);
        ((TextView)findViewById(R.id.creditText)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
