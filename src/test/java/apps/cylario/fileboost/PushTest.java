/*
 * Tests the push path of GCMFileboostIntentService under Robolectric. The registration intent
 * started when ViewFiles opens is handed back to the service, and the server must end up storing
 * its registration_id. Each RECEIVE intent carries a '#'-separated message and must post one
 * notification; its title, text, target screen and file id depend on the message type. Every
 * message also updates the "dashExtension" preferences, where dashNum counts messages and dashText
 * collects their texts.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import server.FileBoostServer;

public class PushTest extends AppTest {

	/** The push id the server holds for the user: the stand-in shows it through no call. */
	String pushId(JSONObject user) throws Exception {
		// Reads FileBoostServer's private users map, keyed by user id, and then that entry's
		// private pushId field; a renamed field makes getDeclaredField throw NoSuchFieldException.
		Field users = FileBoostServer.class.getDeclaredField("users");
		users.setAccessible(true);
		Object u = ((Map<?, ?>) users.get(server)).get(user.get("id"));
		Field id = u.getClass().getDeclaredField("pushId");
		id.setAccessible(true);
		return (String) id.get(u);
	}

	/** Hands the intent to the app's GCM service as Android does. */
	static void deliver(Intent intent) {
		// Creates the service with the intent and calls onStartCommand with flags 0 and start id
		// 1, as the system would after startService.
		Robolectric.buildService(GCMFileboostIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers a push message and returns the notification it posts. */
	Notification push(String message) throws Exception {
		NotificationManager m = app.getSystemService(NotificationManager.class);
		// Old notifications are cleared first, so the wait below can only end on the one this
		// message posts under FILEBOOST_NOTIFY.
		m.cancelAll();
		ShadowNotificationManager nm = shadowOf(m);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
		waitFor(() -> nm.getNotification(GCMFileboostIntentService.FILEBOOST_NOTIFY) != null);
		return nm.getNotification(GCMFileboostIntentService.FILEBOOST_NOTIFY);
	}

	static String extra(Notification n, String key) {
		return n.extras.getCharSequence(key).toString();
	}

	static Intent target(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void registrationReachesServer() throws Exception {
		JSONObject alice = logIn("alice");
		start(ViewFiles.class, null);
		Intent reg = shadowOf(app).getNextStartedService();
		assertEquals(GCMFileboostIntentService.class.getName(), app.getPackageManager().resolveService(reg, 0).serviceInfo.name);
		deliver(reg);
		// Waits until the push id the server holds for alice equals the intent's registration_id
		// extra.
		waitFor(() -> reg.getStringExtra("registration_id").equals(pushId(alice)));
	}

	@Test
	public void messageBecomesNotificationAndWidgetNews() throws Exception {
		// The message reads type#user#name#id: this comment carries file id 3, which must reach
		// the Comments intent as id_file.
		Notification n = push("comment#alice#notes.txt#3");
		assertEquals("alice posted a new comment", extra(n, Notification.EXTRA_TITLE));
		assertEquals("alice comented notes.txt", extra(n, Notification.EXTRA_TEXT));
		assertEquals(Comments.class.getName(), target(n).getComponent().getClassName());
		assertEquals(3, target(n).getIntExtra("id_file", 0));
		SharedPreferences dash = app.getSharedPreferences("dashExtension", 0);
		assertEquals(1, dash.getInt("dashNum", 0));
		assertEquals("alice comented notes.txt", dash.getString("dashText", ""));
	}

	@Test
	public void messageTypesPickTitleTextAndScreen() throws Exception {
		// Each row is message, expected title, expected text and expected activity's simple name.
		// The rows cover fallbacks: a comment without a name uses "file", a comment without a
		// numeric id opens ViewFiles, spam takes its title and text from the message, and an
		// unknown type gets the generic texts.
		String[][] cases = {
			{"add_friend#bob#-#5", "fileboost - New friend", "bob added you as a friend", "ViewFriends"},
			{"new_file#bob#a.txt#7", "fileboost - New file", "bob shared a new file", "ViewSingleFile"},
			{"new_file_group#bob#team#8", "fileboost - New file", "bob shared a new file though team", "ViewSingleFile"},
			{"new_group#bob#team#2", "fileboost - New group", "bob added you in the group: team", "ViewFriends"},
			{"spam#Hello#Read this", "Hello", "Read this", "ViewFiles"},
			{"comment#bob", "bob posted a new comment", "bob comented file", "ViewFiles"},
			{"comment#bob#a.txt#x", "bob posted a new comment", "bob comented a.txt", "ViewFiles"},
			{"other", "fileboost", "Updates from fileboost!", "ViewFiles"}};
		for (String[] c : cases) {
			Notification n = push(c[0]);
			assertEquals(c[0], c[1], extra(n, Notification.EXTRA_TITLE));
			assertEquals(c[0], c[2], extra(n, Notification.EXTRA_TEXT));
			assertEquals(c[0], "apps.cylario.fileboost." + c[3], target(n).getComponent().getClassName());
		}
		assertEquals(8, target(push("new_file#bob#b.txt#8")).getIntExtra("id_file", 0));
		SharedPreferences dash = app.getSharedPreferences("dashExtension", 0);
		// Nine pushes ran in this test, the eight rows plus the one above, so dashNum is 9;
		// dashText keeps the texts oldest first, one per line.
		assertEquals(9, dash.getInt("dashNum", 0));
		assertTrue(dash.getString("dashText", "").startsWith("bob added you as a friend\nbob shared a new file\n"));
	}
}
