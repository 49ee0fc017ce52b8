/*
 * Checks the dashboard tiles and the information screen: after logging in, every tile must launch
 * its own screen and close the dashboard, and the information screen must show the app's version
 * with a "v" prefix.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class HomeTest extends AppTest {

	@Test
	public void tilesOpenTheirScreens() {
		logIn("alice");
		Object[][] tiles = {
			{ R.id.dash_view_files, ViewFiles.class },
			{ R.id.dash_view_friends, ViewFriends.class },
			{ R.id.dash_new_file, PickFile.class },
			{ R.id.dash_add_friends, FindFriends.class },
			{ R.id.dash_settings, Settings.class },
			{ R.id.dash_info, Information.class } };
		for (Object[] t : tiles) {
			// A fresh DashBoard is started for each tile because the click finishes the one before
			// it.
			DashBoard d = start(DashBoard.class, null);
			d.findViewById((Integer) t[0]).performClick();
			assertEquals(((Class<?>) t[1]).getName(), nextStarted(d).getComponent().getClassName());
			assertTrue(d.isFinishing());
		}
	}

	@Test
	public void informationShowsVersion() {
		Information i = start(Information.class, null);
		assertFalse(app.versionName.isEmpty());
		assertEquals("v" + app.versionName, ((TextView) i.findViewById(R.id.version)).getText().toString());
	}
}
