/*
 * Exercises the keyword page and its storage. launch builds MainActivity and returns the list from
 * its KeywordFragment. add, tap and answer then drive the menu item, the list rows and the latest
 * AlertDialog as a person would. Each of them idles the main looper, so dialogs and toasts have
 * appeared before the next step looks for them. The last tests write the "gearlist" file directly
 * and check that Keywords.Load returns its lines unchanged.
 */
package localhost.gearwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import localhost.gearwatch.activity.KeywordFragment;
import localhost.gearwatch.activity.MainActivity;
import localhost.gearwatch.storage.Keywords;

@RunWith(RobolectricTestRunner.class)
public class KeywordsTest {

	private MainActivity activity;

	/** Launches the main screen and turns to its last page, the keywords. */
	private ListView launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The keywords page is the pager's last page, so its index is count - 1.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// The pager creates the page's fragment only when the looper runs.
		idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof KeywordFragment) return (ListView) f.getView();
		throw new AssertionError("no keywords page");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> lines(ListView list) {
		List<String> lines = new ArrayList<>();
		// Reads the adapter's items rather than the row views, which exist only after a layout.
		for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add((String) list.getAdapter().getItem(i));
		return lines;
	}

	/** Answers the dialog that is showing: types text into its box, if given, then presses a button. */
	private static AlertDialog answer(String text, int button) {
		// Lets the dialog opened by the previous step be shown before it is fetched.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the EditText, so its text becomes what the dialog submits.
		if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private void add(String text) {
		shadowOf(activity).clickMenuItem(R.id.action_keyword_add);
		answer(text, AlertDialog.BUTTON_POSITIVE);
	}

	private static void tap(ListView list, int position) {
		// The position is passed as the row id too.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void keywordLinesAreAddedEditedDeletedAndKept() {
		ListView list = launch();
		add("red jacket");
		add("stove");
		assertEquals(Arrays.asList("red jacket", "stove"), lines(list));

		tap(list, 0);
		// Keeps the box from the edit dialog: after Cancel its text shows the dialog was filled
		// with the tapped line.
		EditText box = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		answer(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("red jacket", box.getText().toString());
		tap(list, 0);
		answer("down jacket", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("down jacket", "stove"), lines(list));
		// the list on the page follows at once
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("down jacket", ((TextView) list.getChildAt(0)).getText().toString());

		// Long-presses row 1, "stove", through the fragment's own listener.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		idle();
		assertEquals("Do you want to delete \"stove\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("down jacket"), lines(list));

		// A new activity must read the lines back from storage, so the deletion must have been
		// saved.
		activity.finish();
		assertEquals(Arrays.asList("down jacket"), lines(launch()));
	}

	@Test
	public void addRejectsEmptyAndRepeatedText() {
		ListView list = launch();
		// Empty text adds nothing and shows a toast.
		add("");
		assertEquals("No keywords entered", ShadowToast.getTextOfLatestToast());
		add("stove");
		// The second identical line is refused, leaving one "stove".
		add("stove");
		assertEquals("No change", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("stove"), lines(list));
		shadowOf(activity).clickMenuItem(R.id.action_keyword_add);
		answer("tent", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("stove"), lines(list));
	}

	@Test
	public void anEmptiedEditRemovesTheLine() {
		ListView list = launch();
		add("stove");
		add("tent");
		tap(list, 0);
		answer("", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Removed \"stove\"", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("tent"), lines(list));
	}

	@Test
	public void loadReadsEveryLineOfTheFileOrNothing() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// With no file yet, Load returns an empty list.
		assertTrue(Keywords.Load(ctx).isEmpty());
		// more lines than one read of Load's buffer holds
		List<String> lines = new ArrayList<>();
		StringBuilder file = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			lines.add("keyword line " + i);
			file.append("keyword line ").append(i).append('\n');
		}
		try (FileOutputStream os = ctx.openFileOutput("gearlist", Context.MODE_PRIVATE)) {
			os.write(file.toString().getBytes("UTF-8"));
		}
		assertEquals(lines, Keywords.Load(ctx));
	}

	@Test
	public void loadKeepsLongLinesAndCharactersSplitByARead() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the first read ends inside the second line's 11th "\u00e9"; the third line is longer than the buffer
		List<String> lines = Arrays.asList(new String(new char[1000]).replace("\0", "x"),
				"y" + new String(new char[20]).replace("\0", "\u00e9"), new String(new char[600]).replace("\0", "\u00e9"));
		try (FileOutputStream os = ctx.openFileOutput("gearlist", Context.MODE_PRIVATE)) {
			for (String line : lines) os.write((line + "\n").getBytes("UTF-8"));
		}
		// on a thread of its own, so that a Load that never ends fails the test
		FutureTask<List<String>> load = new FutureTask<>(() -> Keywords.Load(ctx));
		Thread thread = new Thread(load);
		// As a daemon, a Load that hangs can't keep the JVM running after the test.
		thread.setDaemon(true);
		thread.start();
		// get gives up after 20 seconds with a TimeoutException.
		assertEquals(lines, load.get(20, TimeUnit.SECONDS));
	}
}
