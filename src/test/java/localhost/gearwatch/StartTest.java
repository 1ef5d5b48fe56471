package localhost.gearwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localhost.gearwatch.activity.MainActivity;

/** The app's start here: launches the main screen and prints its page titles. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainScreenShowsOnePagePerSiteThenKeywords() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
		System.out.println("Pages: " + titles);
		assertEquals("STEEP AND CHEAP | WHISKEY MILITIA | KEYWORDS", titles.toString());
		// the banner below leaves the pages the screen
		assertTrue(pager.getHeight() > activity.findViewById(R.id.MainActivityAd).getHeight());
	}
}
