/*
 * Checks the friend and group screens against server data and the "global_lists" cache. Relations
 * are set up by calling the server as alice, and screens are opened and tapped through AppTest
 * helpers. Confirm dialogs are accepted through confirm. Offline runs point HttpHelper.URL at a
 * closed port so that only cached lists can show. Phone contacts come from a ContentProvider
 * registered on the contacts authority that returns fixed rows. Facebook friends come from the
 * static Facebook.signIn, which AppTest resets after each test.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTest {

	/** A cached friend the server no longer lists. */
	static final String OLD = "[{\"id\":\"9\",\"name\":\"old\",\"image\":\"\",\"highlight\":\"false\"}]";

	static String name(AdapterView<?> v, int pos) {
		// Reads the name of the Option at a position in the adapter.
		return ((Option) v.getAdapter().getItem(pos)).getName();
	}

	/** The phone's contacts with these e-mails. */
	static void phoneContacts(String... mails) {
		// One column, Email.ADDRESS, with one row per mail.
		MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS});
		for (String m : mails) rows.addRow(new Object[] {m});
		// Every query on the contacts authority gets these same rows, whatever its arguments.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/** Confirms the dialog shown last. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so the click's handler runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void friendsAndGroupsShownFromServerThenFromCache() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		call(alice, "create_group.php", "name=team&friends=" + bob.get("id"));
		app.getSharedPreferences("global_lists", 0).edit().putString("friend_list", OLD).commit();
		// Run 0 reads the server and must overwrite OLD in the cache. In run 1 the URL points at a
		// closed port, so bob and team can only come from the cache.
		for (int run = 0; run < 2; run++) {
			ViewFriends v = start(ViewFriends.class, null);
			GridView friends = v.findViewById(R.id.friend_list), groups = v.findViewById(R.id.group_list);
			waitFor(() -> "bob".equals(name(friends, 0)) && groups.getAdapter() != null);
			v.findViewById(R.id.groups).performClick();
			assertEquals(View.VISIBLE, groups.getVisibility());
			assertEquals("team", name(groups, 0));
			// team was created with bob alone and must report 2 members.
			assertEquals("2 members", ((Option) groups.getAdapter().getItem(0)).getData());
			if (run == 0) {
				// a refresh on the groups tab keeps the groups shown
				Object shown = groups.getAdapter();
				v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
				// A new adapter object shows the refresh finished; the groups tab must stay in
				// front.
				waitFor(() -> groups.getAdapter() != shown);
				assertEquals(View.VISIBLE, groups.getVisibility());
				assertEquals(View.GONE, friends.getVisibility());
			}
			// Second run: the server is out of reach, the cached lists are shown.
			HttpHelper.URL = "http://127.0.0.1:1/";
		}
	}

	@Test
	public void oneFriendShowsLastSeenAndIsRemoved() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		ViewFriends v = start(ViewFriends.class, null);
		GridView g = v.findViewById(R.id.friend_list);
		waitFor(() -> g.getAdapter() != null);
		tap(g, 0);
		ViewSingleFriend f = start(ViewSingleFriend.class, nextStarted(v));
		// The title is the friend's nick. A friend who is active at that moment shows "Last seen:
		// Now" in fileExpiration.
		assertEquals("bob", f.getTitle());
		TextView seen = f.findViewById(R.id.fileExpiration);
		waitFor(() -> seen.getText().toString().equals("Last seen: Now"));
		f.onOptionsItemSelected(new RoboMenuItem(R.id.friend_discard));
		confirm();
		// Discarding bob must clear the friendship for both sides and then start ViewFiles.
		waitFor(() -> "[]".equals(call(alice, "get_friends.php", "")));
		assertEquals("[]", call(bob, "get_friends.php", ""));
		assertEquals(ViewFiles.class.getName(), nextStarted(f).getComponent().getClassName());
	}

	@Test
	public void findsByNameAndBefriends() throws Exception {
		JSONObject alice = logIn("alice");
		signUp("bob");
		signUp("bobby");
		FindFriends f = start(FindFriends.class, null);
		EditText text = f.findViewById(R.id.find_text);
		ListView list = f.findViewById(R.id.friend_list);
		// Under three characters nothing is searched.
		text.setText("bo");
		f.findViewById(R.id.find).performClick();
		assertEquals(View.GONE, f.findViewById(R.id.loading_screen).getVisibility());
		assertNull(list.getAdapter());
		// BOB finds both bob and bobby, with bobby second.
		text.setText("BOB");
		f.findViewById(R.id.find).performClick();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bobby", name(list, 1));
		// The first tap befriends bobby. A second tap on the same row shows the server's error in
		// the toast.
		tap(list, 1);
		waitFor(() -> "You are now friends with bobby".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call(alice, "get_friends.php", "").contains("\"bobby\""));
		tap(list, 1);
		waitFor(() -> "error: You are already friends".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void importsPhoneAndFacebookContacts() throws Exception {
		JSONObject alice = logIn("alice");
		signUp("bob");
		signUp("dan");
		// carol is bound to Facebook id 77, while dan is found through neither phone contacts nor
		// Facebook.
		HttpHelper.URLCallStatic(server.url() + "register.php?nick=carol&email=c@mail.test&password=secret&fid=77&gid=&img=");
		phoneContacts("Bob@mail.test", "nobody@mail.test");
		// A stored access token and a signed-in Facebook user with the friend ids 77 and 78; only
		// 77 belongs to an account.
		app.getSharedPreferences("facebook", 0).edit().putString("access_token", "t").commit();
		Facebook.signIn("1", "alice", "alice@mail.test", "77", "78");
		FindFriends f = start(FindFriends.class, null);
		f.findViewById(R.id.facebook3).performClick();
		// Waits until two toasts have been shown; the last one reads "1 contacts added".
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("1 contacts added", ShadowToast.getTextOfLatestToast());
		String friends = call(alice, "get_friends.php", "");
		assertTrue(friends, friends.contains("\"bob\"") && friends.contains("\"carol\""));
		assertFalse(friends.contains("\"dan\""));
		// The import ends by starting ViewFriends.
		assertEquals(ViewFriends.class.getName(), nextStarted(f).getComponent().getClassName());
	}
}
