/*
 * Checks the group screens against the server: viewing a group's members, befriending one, leaving
 * the group, adding chosen friends to it and creating one. Friendships and groups are set up by
 * calling the server as alice. Screens are opened from the intents the previous screen started,
 * friends are picked by tapping grid entries, and dialogs are accepted with FriendsTest.confirm.
 * Each result is then checked through get_groups.php, get_group_friends.php and get_friends.php.
 */
package apps.cylario.fileboost;

import static apps.cylario.fileboost.FriendsTest.confirm;
import static apps.cylario.fileboost.FriendsTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupsTest extends AppTest {

	/**
	 * The toast shown when Add or Create is clicked with no friend picked.
	 */
	static final String FEW = "Pick at least one friend first";

	@Test
	public void groupShowsMembersBefriendsOneAndIsLeft() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob"), carol = signUp("carol");
		// bob and carol are members but not alice's friends, so tapping one offers to befriend
		// them.
		call(alice, "create_group.php", "name=team&friends=" + bob.get("id") + "," + carol.get("id"));
		ViewFriends v = start(ViewFriends.class, null);
		GridView groups = v.findViewById(R.id.group_list);
		waitFor(() -> groups.getAdapter() != null);
		tap(groups, 0);
		ViewSingleGroup s = start(ViewSingleGroup.class, nextStarted(v));
		assertEquals("team", s.getTitle());
		GridView members = s.findViewById(R.id.friend_list);
		waitFor(() -> members.getAdapter() != null);
		assertEquals("bob", name(members, 0));
		assertEquals("carol", name(members, 1));
		tap(members, 1);
		ShadowAlertDialog d = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		// Tapping carol asks, by name, whether to add her as a friend.
		assertEquals("Do you want to add carol as a friend?", d.getMessage().toString());
		confirm();
		waitFor(() -> "You are now friends with carol".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call(alice, "get_friends.php", "").contains("\"carol\""));
		// Leaving the group must start ViewFriends, empty alice's group list and remove her from
		// the members bob sees.
		s.onOptionsItemSelected(new RoboMenuItem(R.id.group_discard));
		confirm();
		waitStarted(s, ViewFriends.class);
		assertEquals("[]", call(alice, "get_groups.php", ""));
		assertFalse(call(bob, "get_group_friends.php", "id=" + s.id).contains("alice"));
	}

	@Test
	public void addsChosenFriendsAsMembers() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob"), carol = signUp("carol");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		call(alice, "add_friend.php", "id=" + carol.get("id"));
		call(alice, "create_group.php", "name=team&friends=");
		// The group's id comes from get_groups.php and is passed, with the name, as extras to
		// ViewSingleGroup.
		Object id = ((JSONObject) HttpHelper.parseArray(call(alice, "get_groups.php", "")).get(0)).get("id");
		ViewSingleGroup s = start(ViewSingleGroup.class, new Intent().putExtra("id", id.toString()).putExtra("name", "team"));
		s.onOptionsItemSelected(new RoboMenuItem(R.id.group_add_friend));
		GroupAddFriends a = start(GroupAddFriends.class, nextStarted(s));
		GridView g = a.findViewById(R.id.friend_list);
		// Both friends are offered; tapping position 1 picks only carol.
		waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		a.findViewById(R.id.add).performClick();
		assertEquals(FEW, ShadowToast.getTextOfLatestToast());
		tap(g, 1);
		// a failed request hides the loading overlay again
		HttpHelper.URL = "http://127.0.0.1:1/";
		a.findViewById(R.id.add).performClick();
		waitFor(() -> a.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		HttpHelper.URL = server.url();
		a.findViewById(R.id.add).performClick();
		waitFor(a::isFinishing);
		String members = call(alice, "get_group_friends.php", "id=" + id);
		// carol must be a member and bob not.
		assertTrue(members, members.contains("\"carol\"") && !members.contains("\"bob\""));
	}

	@Test
	public void createsGroupWithChosenFriends() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		call(alice, "add_friend.php", "id=" + bob.get("id"));
		FindFriends f = start(FindFriends.class, null);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.find_friends_new_group));
		CreateGroup c = start(CreateGroup.class, nextStarted(f));
		GridView g = c.findViewById(R.id.friend_list);
		// bob is the only friend offered.
		waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == 1);
		c.findViewById(R.id.create).performClick();
		assertEquals(FEW, ShadowToast.getTextOfLatestToast());
		tap(g, 0);
		// An empty name: the server's error is shown and no group is made.
		c.findViewById(R.id.create).performClick();
		TextView error = c.findViewById(R.id.error_text);
		waitFor(() -> error.length() > 0);
		assertEquals("[]", call(alice, "get_groups.php", ""));
		((EditText) c.findViewById(R.id.group_name)).setText("my team");
		c.findViewById(R.id.create).performClick();
		waitFor(c::isFinishing);
		// The group created with bob alone must report 2 members, and creating it ends on
		// ViewFriends.
		assertTrue(call(alice, "get_groups.php", "").contains("\"name\":\"my team\",\"members\":\"2\""));
		assertEquals(ViewFriends.class.getName(), nextStarted(c).getComponent().getClassName());
	}
}
