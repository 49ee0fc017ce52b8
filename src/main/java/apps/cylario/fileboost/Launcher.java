package apps.cylario.fileboost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Start of the app: the dashboard when a session is saved, the sign up screen when not.
 */
public class Launcher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp appState = (MyApp) getApplicationContext();
		Intent i;
		if (appState.USER_ID.equals("")) {
			i = new Intent(this, Register.class);
		} else {
			// A plan upgraded on the server shows from this start on
			appState.urlUserData();
			i = new Intent(this, DashBoard.class);
		}
		startActivity(i);
		finish();
	}
}
