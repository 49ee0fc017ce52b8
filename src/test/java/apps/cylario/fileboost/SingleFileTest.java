/*
 * Tests ViewSingleFile and the screens it leads to against the server. Each test uploads a file,
 * opens its screen with the file id as the id_file extra, and waits until the uploader name shows.
 * It then checks the preview chosen by file type, downloading and reopening, sharing with a
 * friend, exporting a public link, and deletion by the uploader.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SingleFileTest extends AppTest {

	/** Opens the file's screen and waits for its data. */
	static ViewSingleFile open(String id) throws Exception {
		ViewSingleFile v = start(ViewSingleFile.class, new Intent().putExtra("id_file", Integer.parseInt(id)));
		// The uploader field fills only after the file data arrives, so a non-empty value marks
		// the screen as loaded.
		waitFor(() -> !text(v, R.id.fileUploader).isEmpty());
		return v;
	}

	@Test
	public void imageFileShowsDataPreviewAndZoom() throws Exception {
		JSONObject alice = logIn("alice");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 4x4 PNG is encoded so the image preview has decodable data; the upper-case .PNG
		// extension must still count as an image.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ViewSingleFile v = open(upload(alice, "pic.PNG", png.toByteArray(), "holiday", "0", ""));
		assertEquals("pic.PNG", v.getTitle().toString());
		assertEquals("alice", text(v, R.id.fileUploader));
		// A 4x4 PNG is small enough to be shown as a plain byte count.
		assertEquals(png.size() + " bytes", text(v, R.id.fileSize));
		assertEquals("holiday", text(v, R.id.fileDescription));
		waitFor(() -> v.findViewById(R.id.downloadImage).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.full_image_open).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.fullImageContainer).getVisibility());
		assertEquals("pic.PNG", text(v, R.id.fileName));
	}

	@Test
	public void textShowsItsTextOtherTypesTheirIcon() throws Exception {
		JSONObject alice = logIn("alice");
		ViewSingleFile t = open(upload(alice, "notes.txt", "first line\nsecond line\n".getBytes(), "", "0", ""));
		waitFor(() -> "first line\nsecond line\n".equals(text(t, R.id.downloadText)));
		ViewSingleFile o = open(upload(alice, "song.mp3", new byte[3], "", "0", ""));
		waitFor(() -> o.findViewById(R.id.genericImageContainer).getVisibility() == View.VISIBLE);
		ImageView icon = o.findViewById(R.id.genericImage);
		// An mp3 has no preview, so the audio type icon shows; it is checked through the resource
		// the drawable was created from.
		assertEquals(R.drawable.type_audio, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void downloadSavesTheFileThenOpensIt() throws Exception {
		JSONObject alice = logIn("alice");
		String id = upload(alice, "doc.zip", "abc".getBytes(), "", "0", "");
		ViewSingleFile v = open(id);
		v.findViewById(R.id.fileContainer).performClick();
		// The first click starts AndroidFileDownloader, and that intent is replayed twice below.
		Intent dl = nextStarted(v);
		File dir = new File(Environment.getExternalStorageDirectory(), "FileBoost");
		// Downloading twice into the FileBoost folder keeps the first copy and names the second
		// "(1)doc.zip". The files preference under file_<id> then points at the newest copy.
		for (String name : new String[] {"doc.zip", "(1)doc.zip"}) {
			AndroidFileDownloader d = start(AndroidFileDownloader.class, dl);
			waitFor(d::isFinishing);
			File f = new File(dir, name);
			assertArrayEquals("abc".getBytes(), Files.readAllBytes(f.toPath()));
			assertEquals(f.toString(), app.getSharedPreferences("files", 0).getString("file_" + id, ""));
		}
		// Once a local copy is recorded, the same click opens it with ACTION_VIEW on the newest
		// path instead of downloading again.
		v = open(id);
		v.findViewById(R.id.fileContainer).performClick();
		Intent view = nextStarted(v);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(dir, "(1)doc.zip")), view.getData());
	}

	@Test
	public void sharedFileReachesTheChosenFriend() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		String id = upload(alice, "doc.zip", new byte[1], "", "0", "");
		// Befriending alone does not share the file: bob's list lacks it until alice adds him on
		// FileAddFriends.
		assertFalse(call(bob, "file_list.php", "o=upl").contains("doc.zip"));
		FileAddFriends a = start(FileAddFriends.class, new Intent().putExtra("id_file", Integer.parseInt(id)));
		GridView grid = a.findViewById(R.id.friend_list);
		// Alice has exactly one friend, so the grid holds one item to select.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// a failed request hides the loading overlay again
		HttpHelper.URL = "http://127.0.0.1:1/";
		a.findViewById(R.id.add).performClick();
		waitFor(() -> a.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		// Restoring the server's URL lets the second click succeed, after which bob's list
		// contains the file.
		HttpHelper.URL = server.url();
		a.findViewById(R.id.add).performClick();
		waitFor(() -> call(bob, "file_list.php", "o=upl").contains("doc.zip"));
	}

	@Test
	public void exportSendsTheLinkUnlessPrivate() throws Exception {
		JSONObject alice = logIn("alice");
		String id = upload(alice, "a.zip", "a".getBytes(), "", "0", "");
		ViewSingleFile v = open(id);
		v.onOptionsItemSelected(new RoboMenuItem(R.id.file_export_file));
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; its text
		// must carry the public download link.
		Intent send = nextStarted(v).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String link = server.url() + "download.php?f=" + id;
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
		// the link works for someone outside the app (no session)
		assertEquals("a", HttpHelper.URLCallStatic(link));
		// The "1" argument marks this upload private: its link returns an empty body, and
		// exporting starts nothing and shows the private_no_export toast.
		String privateId = upload(alice, "b.zip", "b".getBytes(), "", "1", "");
		assertEquals("", HttpHelper.URLCallStatic(server.url() + "download.php?f=" + privateId));
		ViewSingleFile p = open(privateId);
		p.onOptionsItemSelected(new RoboMenuItem(R.id.file_export_file));
		assertNull(nextStarted(p));
		assertEquals(app.getString(R.string.private_no_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploaderDeletesTheFileForAll() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		// The last upload argument lists bob's id followed by a comma, so the file starts out
		// shared with him.
		ViewSingleFile v = open(upload(alice, "gone.zip", new byte[1], "", "0", bob.get("id") + ","));
		assertTrue(call(bob, "file_list.php", "o=upl").contains("gone.zip"));
		v.onOptionsItemSelected(new RoboMenuItem(R.id.file_discard_file));
		// Confirming the delete dialog finishes the screen and opens ViewFiles; both users' lists
		// then come back as an empty JSON array.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(v::isFinishing);
		assertEquals(ViewFiles.class.getName(), nextStarted(v).getComponent().getClassName());
		assertEquals("[]", call(alice, "file_list.php", "o=upl"));
		assertEquals("[]", call(bob, "file_list.php", "o=upl"));
	}
}
