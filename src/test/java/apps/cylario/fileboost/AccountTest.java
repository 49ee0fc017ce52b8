/*
 * Drives the sign-up, log-in, account and purchase screens against the FileBoostServer that
 * AppTest starts for each test, and checks what each flow leaves behind. The tests look at the
 * "session" preferences, the MyApp fields USER_ID, USER_UID, USER_NICK and PAY_VERSION, and what
 * the server later reports for the account. Screens are built with start, fields are filled
 * through type and fillForm, and buttons are clicked directly. Sign-ins run off the main thread,
 * so they are awaited with waitFor or waitStarted, which keep idling the main looper until the
 * screen has launched ViewFiles and is finishing. Facebook and PlusClient accounts are prepared
 * through their static signIn calls before the screen opens, and AppTest signs them out again
 * afterwards.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.google.android.gms.plus.PlusClient;
import com.paypal.android.MEP.PayPalActivity;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Checks the three traces of a finished sign-in: the nick stored under user_nick, the nick
	 * held in USER_NICK, and a non-empty USER_UID.
	 */
	void assertSession(String nick) {
		assertEquals(nick, app.getSharedPreferences("session", 0).getString("user_nick", ""));
		assertEquals(nick, app.USER_NICK);
		assertFalse(app.USER_UID.isEmpty());
	}

	void fillForm(Register r, String nick, String mail, String pass) {
		type(r, R.id.name, nick);
		type(r, R.id.mail, mail);
		type(r, R.id.password, pass);
	}

	@Test
	public void signUpWithForm() throws Exception {
		Register r = start(Register.class, null);
		// register_form must be visible after clicking regular_register before the fields are
		// filled.
		r.findViewById(R.id.regular_register).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.register_form).getVisibility());
		r.findViewById(R.id.conditions).performClick();
		// The conditions link opens an AlertDialog; its title is read through the shadow of the
		// latest dialog and must equal conditions_title.
		assertEquals(r.getString(R.string.conditions_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		fillForm(r, "bob", "bob@mail.test", "secret");
		r.findViewById(R.id.send).performClick();
		// With conditions_check unticked, send only shows the accept_conditions toast and starts
		// no activity.
		assertEquals(r.getString(R.string.accept_conditions), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(r));
		((CheckBox) r.findViewById(R.id.conditions_check)).setChecked(true);
		r.findViewById(R.id.send).performClick();
		// Registration goes to the server on a worker thread, so the test waits until ViewFiles is
		// started and Register is finishing.
		waitStarted(r, ViewFiles.class);
		assertSession("bob");
		// Logging in on the server with the typed mail and password must return the same id the
		// app stored, so the account was made from the form's fields.
		assertEquals(app.USER_ID, HttpHelper.parse(HttpHelper.URLCallStatic(server.url() + "login.php?email=bob@mail.test&password=secret")).get("id"));
	}

	@Test
	public void signUpErrorsShowTheirTexts() throws Exception {
		signUp("taken");
		Register r = start(Register.class, null);
		r.findViewById(R.id.regular_register).performClick();
		((CheckBox) r.findViewById(R.id.conditions_check)).setChecked(true);
		// Each row holds nick, mail, password and the expected error string. Each row breaks one
		// field: the nick or mail already used by signUp("taken"), a mail without an @, the
		// three-letter password abc, or an empty nick.
		Object[][] cases = {
			{ "taken", "new@mail.test", "secret", R.string.error_code_101 },
			{ "new", "taken@mail.test", "other1", R.string.error_code_102 },
			{ "new", "no-at", "secret", R.string.error_code_103 },
			{ "new", "new@mail.test", "abc", R.string.error_code_104 },
			{ "", "new@mail.test", "secret", R.string.error_code_105 } };
		// One Register screen serves every row. Waiting for loading_screen to be GONE makes sure
		// one request has ended before the next row is sent.
		for (Object[] c : cases) {
			fillForm(r, (String) c[0], (String) c[1], (String) c[2]);
			r.findViewById(R.id.send).performClick();
			String expected = r.getString((Integer) c[3]);
			waitFor(() -> expected.equals(text(r, R.id.error_text)));
			waitFor(() -> r.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
		}
		// No row may start another screen or set USER_ID, which stays empty.
		assertNull(nextStarted(r));
		assertEquals("", app.USER_ID);
	}

	@Test
	public void signUpWithFacebook() throws Exception {
		// Prepares the account the Facebook button will report: Facebook id 7007, nick fbuser and
		// its mail.
		Facebook.signIn("7007", "fbuser", "fb@mail.test");
		Register r = start(Register.class, null);
		r.findViewById(R.id.facebook_connect).performClick();
		waitStarted(r, ViewFiles.class);
		assertSession("fbuser");
		// Looking up Facebook id 7007 on the server must give the same id the app stored in
		// USER_ID.
		assertEquals(app.USER_ID, holderOf("7007", ""));
	}

	@Test
	public void facebookSignedOutRegistersNothing() throws Exception {
		Register r = start(Register.class, null);
		r.findViewById(R.id.facebook_connect).performClick();
		// No Facebook account is prepared, so a single looper idle lets the click run. Nothing
		// starts, USER_ID stays empty, and no server account is bound to id 7007.
		shadowOf(r.getMainLooper()).idle();
		assertNull(nextStarted(r));
		assertEquals("", app.USER_ID);
		assertNull(holderOf("7007", ""));
	}

	@Test
	public void signUpWithGoogle() throws Exception {
		// The arguments are account name, display name, Google id and image; the display name
		// becomes the nick.
		PlusClient.signIn("john@gmail.test", "John Doe", "g42", "http://img.test/john.png");
		Register r = start(Register.class, null);
		r.findViewById(R.id.sign_in_button).performClick();
		waitStarted(r, ViewFiles.class);
		assertSession("John Doe");
		// A lookup by Google id g42, with Facebook id 0, must return the account the app stored.
		assertEquals(app.USER_ID, holderOf("0", "g42"));
	}

	@Test
	public void googleWithoutProfileTakesNickFromAccountNameAndSignsInAgain() throws Exception {
		// an account without a Google+ profile
		PlusClient.signIn("john@x.com", null, null, null);
		Register r = start(Register.class, null);
		r.findViewById(R.id.sign_in_button).performClick();
		waitStarted(r, ViewFiles.class);
		assertSession("john");
		// signing in again with it gives back the same account
		String id = app.USER_ID;
		// clearUserData drops the session, so the second sign-in goes through Register again. The
		// server must answer with the earlier id and make no second account.
		app.clearUserData();
		Register again = start(Register.class, null);
		again.findViewById(R.id.sign_in_button).performClick();
		waitStarted(again, ViewFiles.class);
		assertEquals(id, app.USER_ID);
	}

	@Test
	public void logInGoodAndWrongPassword() throws Exception {
		// signUp gives carol the password secret, which the two attempts below are checked
		// against.
		JSONObject carol = signUp("carol");
		Login l = start(Login.class, null);
		type(l, R.id.mail, "carol@mail.test");
		type(l, R.id.password, "wrong");
		l.findViewById(R.id.send).performClick();
		// A wrong password must show error_code_106 in error_text and start nothing.
		waitFor(() -> l.getString(R.string.error_code_106).equals(text(l, R.id.error_text)));
		assertNull(nextStarted(l));
		type(l, R.id.password, "secret");
		l.findViewById(R.id.send).performClick();
		waitStarted(l, ViewFiles.class);
		assertSession("carol");
		// The stored user_id must be the id the server returned at sign-up.
		assertEquals(carol.get("id"), app.getSharedPreferences("session", 0).getString("user_id", ""));
	}

	@Test
	public void accountShowsNickVersionAndPlan() {
		// logIn writes the session directly, so Account opens as dave without any sign-in screen.
		logIn("dave");
		Account a = start(Account.class, null);
		assertEquals("dave", text(a, R.id.name));
		assertFalse(app.versionName.isEmpty());
		// The label is "v" followed by MyApp.versionName; the check before it keeps an empty name
		// from passing.
		assertEquals("v" + app.versionName, text(a, R.id.version));
		// A new account shows the basic plan.
		assertEquals(a.getString(R.string.basic), text(a, R.id.pay_type));
	}

	@Test
	public void buyingProUnpaidLeavesPlanFree() {
		logIn("erin");
		ProductsList p = start(ProductsList.class, null);
		// buy_pro starts a checkout intent. With no payment set through PayPalActivity.payForTest,
		// the checkout activity is already finishing right after setup.
		p.findViewById(R.id.buy_pro).performClick();
		android.content.Intent checkout = nextStarted(p);
		PayPalActivity pay = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
		assertTrue(pay.isFinishing());
		// Passing RESULT_CANCELED back to ProductsList must set result_title to CANCELED and leave
		// PAY_VERSION and the stored pay_version at FREE_VERSION.
		shadowOf(p).receiveResult(checkout, Activity.RESULT_CANCELED, null);
		assertEquals("CANCELED", text(p, R.id.result_title));
		assertEquals(MyApp.FREE_VERSION, app.PAY_VERSION);
		assertEquals(MyApp.FREE_VERSION, app.getSharedPreferences("session", 0).getInt("pay_version", 0));
	}

	@Test
	public void planExpiryRule() {
		// Expiry times are Unix seconds, so milliseconds are divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		// An expiry 60 seconds in the past must leave the plan at FREE_VERSION.
		app.savePayVersion(MyApp.PRO_VERSION, now - 60);
		assertEquals(MyApp.FREE_VERSION, app.PAY_VERSION);
		// An expiry of -1 keeps PRO_VERSION.
		app.savePayVersion(MyApp.PRO_VERSION, -1);
		assertEquals(MyApp.PRO_VERSION, app.PAY_VERSION);
		// An expiry 3600 seconds ahead keeps ULTIMATE_VERSION.
		app.savePayVersion(MyApp.ULTIMATE_VERSION, now + 3600);
		assertEquals(MyApp.ULTIMATE_VERSION, app.PAY_VERSION);
	}
}
