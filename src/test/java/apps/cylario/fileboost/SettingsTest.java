/*
 * Drives the Settings screen for a logged-in user and checks what each control changes. It covers
 * list order and thumbnails in "settings", clearing the cached lists, logging out, a refused promo
 * code, and linking or posting through the signed-in Facebook and Google classes.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.gms.plus.PlusClient;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	@Test
	public void orderButtonsAndThumbnailsAreSaved() {
		logIn("amy");
		Settings s = start(Settings.class, null);
		Object[][] orders = { { R.id.order_upl, "upl" }, { R.id.order_exp, "exp" }, { R.id.order_rel, "rel" } };
		for (Object[] o : orders) {
			s.findViewById((Integer) o[0]).performClick();
			// Each order button writes its key to list_order at once, with no separate save step.
			assertEquals(o[1], prefs("settings").getString("list_order", ""));
		}
		CheckBox thumbs = (CheckBox) s.findViewById(R.id.show_thumb_check);
		// Thumbnails start enabled, and one click stores false.
		assertTrue(thumbs.isChecked());
		thumbs.performClick();
		assertFalse(prefs("settings").getBoolean("show_thumbnails", true));
	}

	@Test
	public void clearCacheEmptiesListsAndOpensFiles() throws Exception {
		logIn("amy");
		// Two cached lists are written so the clear has something to remove; afterwards the whole
		// global_lists file must be empty.
		prefs("global_lists").edit().putString("file_list", "[]").putString("file_list_mine", "[]").commit();
		Settings s = start(Settings.class, null);
		s.findViewById(R.id.clear_cache).performClick();
		assertTrue(prefs("global_lists").getAll().isEmpty());
		waitStarted(s, ViewFiles.class);
	}

	@Test
	public void logOutClearsSessionAndCachedDataAndOpensRegister() throws Exception {
		logIn("amy");
		String[] cached = { "global_lists", "file_data", "files", "image_data" };
		// Every cached file gets an entry, so the test can see each one emptied on logout.
		for (String name : cached) prefs(name).edit().putString("of_amy", "todo.txt").commit();
		prefs("settings").edit().putString("list_order", "exp").commit();
		Settings s = start(Settings.class, null);
		s.findViewById(R.id.logout).performClick();
		assertTrue(prefs("session").getAll().isEmpty());
		for (String name : cached) assertTrue(name, prefs(name).getAll().isEmpty());
		// Logout keeps the settings file: the list order written above survives, while the
		// in-memory USER_ID is reset to "".
		assertEquals("exp", prefs("settings").getString("list_order", ""));
		assertEquals("", app.USER_ID);
		waitStarted(s, Register.class);
	}

	@Test
	public void refusedPromoCodeKeepsPlanFree() throws Exception {
		logIn("amy");
		Settings s = start(Settings.class, null);
		s.findViewById(R.id.promo).performClick();
		// The promo button reveals the code panel. Sending a code the server refuses shows error
		// 1501 as a toast, hides the panel and leaves the plan at FREE_VERSION.
		assertEquals(View.VISIBLE, s.findViewById(R.id.code_screen).getVisibility());
		((EditText) s.findViewById(R.id.code)).setText("FREEPRO");
		s.findViewById(R.id.send).performClick();
		waitFor(() -> s.getString(R.string.error_code_1501).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> s.findViewById(R.id.code_screen).getVisibility() == View.GONE);
		assertEquals(MyApp.FREE_VERSION, app.PAY_VERSION);
	}

	@Test
	public void linkFacebook() throws Exception {
		JSONObject amy = logIn("amy");
		// Signing in as Facebook id 5005 lets authorize complete; holderOf("5005", "") must then
		// return amy's id, so the server tied that Facebook id to her account.
		Facebook.signIn("5005", "amyfb", "amy@fb.test");
		Settings s = start(Settings.class, null);
		s.findViewById(R.id.facebook).performClick();
		waitStarted(s, ViewFiles.class);
		assertEquals(amy.get("id"), holderOf("5005", ""));
	}

	@Test
	public void linkGoogle() throws Exception {
		JSONObject amy = logIn("amy");
		PlusClient.signIn("amy@gmail.test", "Amy", "g5005", "");
		Settings s = start(Settings.class, null);
		s.findViewById(R.id.sign_in_button).performClick();
		waitStarted(s, ViewFiles.class);
		// Here the Facebook id passed is "0" and the Google id is g5005, and the account found
		// must again be amy's.
		assertEquals(amy.get("id"), holderOf("0", "g5005"));
	}

	@Test
	public void postOnFacebookWhenLinked() {
		logIn("amy");
		Facebook.signIn("5005", "amyfb", "amy@fb.test");
		// A stored access token makes the screen treat Facebook as already linked, so the button
		// turns into the post action instead of linking.
		prefs("facebook").edit().putString("access_token", "token-5005").commit();
		Settings s = start(Settings.class, null);
		TextView facebook = (TextView) s.findViewById(R.id.facebook);
		facebook.performClick();
		assertEquals(s.getString(R.string.post_on_facebook), facebook.getText().toString());
		// Runs the queued main-thread work so that any activity the post started would be visible;
		// none must be.
		shadowOf(s.getMainLooper()).idle();
		assertEquals(null, nextStarted(s));
	}
}
