/*
 * Runs every screen test under RobolectricTestRunner against a FileBoostServer. Before each test
 * it starts the server on a free port, points HttpHelper.URL at it and keeps the MyApp instance.
 * After each test it stops the server and resets the static sign-in and payment state of Facebook,
 * PlusClient and PayPalActivity. Subclasses set up server data over plain HTTP through signUp,
 * logIn, call and upload. They then open screens with start and wait for the app's worker threads
 * with waitFor or waitStarted, which keep idling the main looper so that callbacks posted back to
 * it run.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;


import com.facebook.android.Facebook;
import com.google.android.gms.plus.PlusClient;
import com.paypal.android.MEP.PayPalActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.FileBoostServer;

/**
 * Base of the tests: the server stand-in on a free port, HttpHelper pointed at it, and helpers to
 * wait for the app's threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	FileBoostServer server;
	MyApp app;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port; url() then gives the base address used below.
		server = new FileBoostServer(0);
		server.start();
		// HttpHelper.URL is static and set again for every test, which undoes any test that
		// pointed it at a closed port.
		HttpHelper.URL = server.url();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		// The stand-ins keep their state in statics, which outlive a test
		Facebook.signOut();
		PlusClient.signOut();
		PayPalActivity.payForTest(false);
	}

	/** Idles the main looper until the condition holds (the app's threads post back to it). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round idles the looper, checks the condition and sleeps 20 ms. A condition that
		// never holds fails with "timed out" after 15 seconds instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Signs a user up on the server and returns its answer (id, uid, nick). */
	JSONObject signUp(String nick) {
		return HttpHelper.parse(HttpHelper.URLCallStatic(server.url() + "register.php?nick=" + nick + "&email=" + nick + "@mail.test&password=secret&fid=0&gid=&img="));
	}

	/** Saves the session as the app does after signing in. */
	JSONObject logIn(String nick) {
		JSONObject user = signUp(nick);
		// Stores user_id, user_uid and user_nick under "session". commit finishes before
		// app.recargar runs, so the values are in place when it does.
		app.getSharedPreferences("session", 0).edit().putString("user_id", user.get("id").toString())
			.putString("user_uid", user.get("uid").toString()).putString("user_nick", nick).commit();
		app.recargar();
		return user;
	}

	/** Calls the server as the given user. */
	String call(JSONObject user, String path, String query) {
		// The user's id and uid are appended as the user and uid parameters. An empty query gives
		// "?&user=...", as the get_friends.php calls send it.
		return HttpHelper.URLCallStatic(server.url() + path + "?" + query + "&user=" + user.get("id") + "&uid=" + user.get("uid"));
	}

	/** Uploads a file straight to the server as the user (multipart, as the app sends it); returns its id. */
	String upload(JSONObject user, String name, byte[] data, String comment, String priv, String friends) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "upload_file.php?user=" + user.get("id") + "&uid=" + user.get("uid")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// Each part starts with the boundary B and a Content-Disposition header. comment,
		// is_private and friends come first, then the file part f with its filename.
		String p = "--B\r\nContent-Disposition: form-data; name=\"";
		OutputStream o = c.getOutputStream();
		o.write((p + "comment\"\r\n\r\n" + comment + "\r\n" + p + "is_private\"\r\n\r\n" + priv + "\r\n" + p + "friends\"\r\n\r\n" + friends
				+ "\r\n" + p + "f\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
		// The raw bytes sit between the file part's header and the closing --B-- line.
		o.write(data);
		o.write("\r\n--B--\r\n".getBytes());
		// The server answers JSON whose id is the new file's id, returned as a string.
		return HttpHelper.parse(new String(c.getInputStream().readAllBytes())).get("id").toString();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist when the
		// test reads them.
		ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** Taps a grid or list entry as the user does, with the entry's own view. */
	static void tap(AdapterView<?> v, int pos) {
		// Uses the view the adapter makes for that position, and passes the position as the item
		// id too.
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the screen starts the given activity and leaves (a worker thread may do both). */
	static void waitStarted(Activity a, Class<?> cls) throws Exception {
		// Both conditions are awaited, because a worker thread may start the next activity before
		// the screen finishes.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && a.isFinishing());
		// nextStarted takes the intent off the queue, so a later call on the same activity sees
		// the next one.
		assertEquals(cls.getName(), nextStarted(a).getComponent().getClassName());
	}

	/** The id the server answers for a sign in with that Facebook or Google id, null if none holds it. */
	Object holderOf(String fid, String gid) {
		// A register call with empty nick, mail, password and image but a Facebook or Google id
		// looks up the account bound to that id. get("id") is null when the answer carries none.
		return HttpHelper.parse(HttpHelper.URLCallStatic(server.url() + "register.php?nick=&email=&password=&img=&fid=" + fid + "&gid=" + gid)).get("id");
	}

	/** The activity that a screen started last. */
	static Intent nextStarted(Activity a) {
		// Removes the intent from the shadow's queue; it is null when nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}
}
