/*
 * Checks the Comments screen for one shared file. The screen loads the server's comments into
 * comment_list and posts a new one through send_total. It caches the list in "global_lists" under
 * file_comment_ plus the file id and shows it again when the server can't be reached.
 * fileWithComment builds the data and the thread intent that both tests open.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.json.simple.JSONObject;
import org.junit.Test;

public class CommentsTest extends AppTest {

	Intent thread;

	/** A file of alice shared with bob, who comments "nice" on the server. */
	JSONObject fileWithComment() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		// bob's id followed by a comma shares the file with him; is_private is 0.
		String id = upload(alice, "a.zip", new byte[1], "", "0", bob.get("id") + ",");
		call(bob, "create_comment.php", "id=" + id + "&msg=nice");
		// The extras are the file name and id_file, which the screen reads as an int, so the id
		// string is parsed.
		thread = new Intent().putExtra("name", "a.zip").putExtra("id_file", Integer.parseInt(id));
		return bob;
	}

	static String row(ListView l, int i) {
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.TextView02)).getText().toString();
	}

	@Test
	public void readsAndPostsComments() throws Exception {
		JSONObject bob = fileWithComment();
		Comments c = start(Comments.class, thread);
		ListView list = c.findViewById(R.id.comment_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A row's text ends with a newline and the message; the part before it isn't checked.
		assertTrue(row(list, 0).endsWith("\nnice"));
		((EditText) c.findViewById(R.id.comment)).setText("thanks & bye");
		c.findViewById(R.id.send_total).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(row(list, 1).endsWith("\nthanks & bye"));
		// The message, & included, must be stored intact by the server.
		assertTrue(call(bob, "file_comments.php", "id=" + thread.getIntExtra("id_file", 0)).contains("\"msg\":\"thanks & bye\""));
	}

	@Test
	public void reopenedThreadShowsItsCachedCommentsWithoutServer() throws Exception {
		fileWithComment();
		start(Comments.class, thread);
		String key = "file_comment_" + thread.getIntExtra("id_file", 0);
		waitFor(() -> app.getSharedPreferences("global_lists", 0).getString(key, "").contains("nice"));
		// Binding and closing a ServerSocket yields a port nobody listens on, so the second
		// screen's request fails and only the cache can fill the list.
		try (ServerSocket dead = new ServerSocket(0)) {
			HttpHelper.URL = "http://127.0.0.1:" + dead.getLocalPort() + "/";
		}
		ListView list = start(Comments.class, thread).findViewById(R.id.comment_list);
		// The cached row must be there as soon as start returns, without any wait.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).endsWith("\nnice"));
	}
}
