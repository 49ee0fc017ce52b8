/*
 * Covers the upload flow. PickFile or PickMultiFile lists files from external storage, and a
 * dialog takes the comment and private flag and starts SelectContacts. There the share button
 * uploads the file and starts EndUpload. The tests check what recipients receive, that a refused
 * upload shows an error and stores nothing, that leaving releases the wake lock, and which files a
 * multi-pick sends.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTest {

	static File file(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		// Writes the file's own name as its content, so a later download can be compared with the
		// name.
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	static void tap(ListView l, String name) {
		// The loop has no upper bound and ends only when an option with that name is found.
		for (int i = 0; ; i++)
			if (((Option) l.getAdapter().getItem(i)).getName().equals(name)) {
				l.performItemClick(null, i, 0);
				return;
			}
	}

	/** Fills the comment dialog of the picker and opens the SelectContacts it starts. */
	static SelectContacts describe(PickFile p, String comment, boolean priv) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.comment)).setText(comment);
		((CheckBox) d.findViewById(R.id.is_private)).setChecked(priv);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(p::isFinishing);
		Intent next = nextStarted(p);
		assertEquals(comment, next.getStringExtra("comment"));
		// The default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(priv, next.getBooleanExtra("is_private", !priv));
		return start(SelectContacts.class, next);
	}

	static void share(SelectContacts s) throws Exception {
		s.findViewById(R.id.share_fr).performClick();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found, since a lambda can
		// only capture effectively final variables.
		waitFor(() -> (next[0] = nextStarted(s)) != null);
		assertEquals(EndUpload.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void uploadSharesWithTheFriendAndTheGroup() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob"), carol = signUp("carol");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		call(alice, "create_group.php", "name=team&friends=" + carol.get("id"));
		File f = file("up.txt");
		PickFile p = start(PickFile.class, null);
		tap((ListView) p.findViewById(R.id.pick_list), "up.txt");
		SelectContacts s = describe(p, "see this", true);
		// The picked file's full path reaches SelectContacts as the "file" extra.
		assertEquals(f.getPath(), s.getIntent().getStringExtra("file"));
		GridView friends = s.findViewById(R.id.friend_list), groups = s.findViewById(R.id.group_list);
		waitFor(() -> s.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		tap(friends, 0);
		s.findViewById(R.id.groups).performClick();
		tap(groups, 0);
		share(s);
		for (JSONObject u : new JSONObject[] {bob, carol}) {
			JSONObject got = (JSONObject) HttpHelper.parseArray(call(u, "file_list.php", "o=upl")).get(0);
			assertEquals("up.txt", got.get("name"));
			assertEquals("see this", got.get("description"));
			// The private box ticked in the dialog reaches the server and comes back as the string
			// "true"; downloading returns the content, which is the file's name.
			assertEquals("true", got.get("is_private"));
			assertEquals("up.txt", call(u, "download.php", "f=" + got.get("id")));
		}
	}

	@Test
	public void refusedUploadShowsTheErrorAndStaysLeavingLetsTheScreenSleep() throws Exception {
		JSONObject alice = logIn("alice");
		Intent up = new Intent().putExtra("file", file("up.txt").getPath()).putExtra("comment", "").putExtra("is_private", false);
		ActivityController<SelectContacts> left = Robolectric.buildActivity(SelectContacts.class, up).setup();
		// SelectContacts holds a wake lock while open. Pressing back opens ViewFiles, and
		// destroying the activity releases the lock.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ViewFiles.class.getName(), nextStarted(left.get()).getComponent().getClassName());
		left.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		SelectContacts s = start(SelectContacts.class, up);
		waitFor(() -> s.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		// A wrong uid makes the upload fail: the error toast shows, no next screen starts, and
		// alice's own list stays empty.
		app.USER_UID = "wrong";
		s.findViewById(R.id.share_fr).performClick();
		waitFor(() -> app.getString(R.string.error_message_upload).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted(s));
		assertEquals("[]", call(alice, "file_list_mine.php", ""));
	}

	@Test
	public void uploadSeveralSendsTheSelectedFiles() throws Exception {
		JSONObject alice = logIn("alice");
		for (String n : new String[] {"a.txt", "b.txt", "c.txt"})
			file(n);
		PickMultiFile p = start(PickMultiFile.class, null);
		ListView list = p.findViewById(R.id.pick_list);
		// Tapping c.txt twice selects and then deselects it, so only a.txt and b.txt are sent.
		for (String n : new String[] {"a.txt", "c.txt", "b.txt", "c.txt"})
			tap(list, n);
		p.findViewById(R.id.send_files).performClick();
		share(describe(p, "", false));
		String mine = call(alice, "file_list_mine.php", "");
		assertTrue(mine.contains("\"a.txt\"") && mine.contains("\"b.txt\""));
		assertFalse(mine.contains("c.txt"));
	}
}
