/*
 * Checks the file grids of ViewFiles and ViewMyFiles and the dialogs ViewFiles shows on start.
 * Files are uploaded straight to the server with one user sharing to another. grid then reads the
 * adapter's Option names as a comma-separated string, so each expectation is one string compare
 * inside waitFor. The file list is cached in "global_lists" under file_list and shown again when
 * the server is unreachable. The list_order setting in "settings" decides the order. The
 * visit-count prompts appear after a delay, which the tests cover by idling the looper for two
 * seconds.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.net.URL;
import java.time.Duration;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FilesListTest extends AppTest {

	/** Uploads one file as the given user, shared with the given friend (or no one). */
	void upload(JSONObject from, String name, JSONObject to) throws Exception {
		// A null friend sends an empty friends field; otherwise it sends the friend's id followed
		// by a comma.
		upload(from, name, "hello".getBytes(), "", "0", to == null ? "" : to.get("id") + ",");
	}

	/** The file names the grid shows, comma-separated. */
	static String grid(Activity a) {
		ListAdapter ad = ((GridView) a.findViewById(R.id.file_list)).getAdapter();
		StringBuilder s = new StringBuilder();
		// A null adapter gives an empty string, so waits can begin before the grid loads.
		for (int i = 0; ad != null && i < ad.getCount(); i++) s.append(((Option) ad.getItem(i)).getName()).append(',');
		return s.toString();
	}

	@Test
	public void sharedFileShowsAndIsCachedForNextStart() throws Exception {
		JSONObject amy = logIn("amy");
		upload(signUp("bob"), "from_bob.txt", amy);
		ViewFiles v = start(ViewFiles.class, null);
		waitFor(() -> grid(v).equals("from_bob.txt,"));
		// The list is written to the cache by the worker, so this waits for it separately from the
		// grid.
		waitFor(() -> app.getSharedPreferences("global_lists", 0).getString("file_list", "").contains("from_bob.txt"));
		// next start without a server: the cached list shows at once and stays
		HttpHelper.URL = "http://127.0.0.1:1/";
		ViewFiles again = start(ViewFiles.class, null);
		assertEquals("from_bob.txt,", grid(again));
		// The failed request shows the no_connection toast, and the cached grid must still be
		// shown afterwards.
		waitFor(() -> again.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("from_bob.txt,", grid(again));
		// and the failed request leaves the cache for the start after
		Thread.sleep(200);
		assertTrue(app.getSharedPreferences("global_lists", 0).getString("file_list", "").contains("from_bob.txt"));
	}

	@Test
	public void listOrderSettingIsSentOnStartAndRefresh() throws Exception {
		JSONObject amy = logIn("amy"), bob = signUp("bob");
		upload(bob, "older.txt", amy);
		upload(bob, "newer.txt", amy);
		// Each pair is a list_order value and the grid it must give: upl puts newer.txt first, exp
		// puts older.txt first.
		String[][] orders = { { "upl", "newer.txt,older.txt," }, { "exp", "older.txt,newer.txt," } };
		ViewFiles v = null;
		for (String[] o : orders) {
			app.getSharedPreferences("settings", 0).edit().putString("list_order", o[0]).commit();
			// Every start reads list_order again; shown is the copy the lambda captures, and v
			// keeps the last screen, the exp one.
			ViewFiles shown = v = start(ViewFiles.class, null);
			waitFor(() -> grid(shown).equals(o[1]));
		}
		// menu Refresh keeps the chosen order ("exp")
		upload(bob, "newest.txt", amy);
		ViewFiles exp = v;
		// Refreshing the exp screen must keep that order, so newest.txt comes last.
		exp.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> grid(exp).equals("older.txt,newer.txt,newest.txt,"));
	}

	@Test
	public void changeLogFirstThenFriendsAndProPrompts() {
		logIn("amy");
		// firstRun is true until ViewFiles has shown the changelog dialog titled with versionName.
		assertTrue(new ChangeLog(app).firstRun());
		start(ViewFiles.class, null);
		assertEquals(app.getString(R.string.changelog_title, app.versionName), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(new ChangeLog(app).firstRun());
		// Visit counts 3 and 9 must give the friends prompt and the Pro prompt.
		Object[][] visits = { { 3, R.string.whant_friends }, { 9, R.string.check_pro_version } };
		for (Object[] c : visits) {
			app.num_visits = (Integer) c[0];
			start(ViewFiles.class, null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(app.getString((Integer) c[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// no Pro prompt for a Pro user
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// Expiry -1 keeps Pro, so at visit 18 the latest dialog must stay the same object.
		app.savePayVersion(MyApp.PRO_VERSION, -1);
		app.num_visits = 18;
		start(ViewFiles.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		// none on a screen the user has already left
		app.num_visits = 3;
		// Clicking my_files right away leaves the screen, so the visit-3 prompt must not appear.
		start(ViewFiles.class, null).findViewById(R.id.my_files).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void myFilesShowsOnlyOwnUploads() throws Exception {
		JSONObject amy = logIn("amy");
		upload(amy, "mine.txt", null);
		upload(signUp("bob"), "from_bob.txt", amy);
		ViewMyFiles v = start(ViewMyFiles.class, null);
		// amy's own upload is listed; the file bob shared with her isn't.
		waitFor(() -> grid(v).equals("mine.txt,"));
	}
}
