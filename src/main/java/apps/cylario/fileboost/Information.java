package apps.cylario.fileboost;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.actionbarcompat.ActionBarActivity;

/**
 * What the app does, and its version.
 */
public class Information extends ActionBarActivity {

	MyApp appState;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		setTitle(R.string.information);
		appState = ((MyApp) getApplicationContext());

		((TextView) findViewById(R.id.version)).setText("v" + appState.versionName);

		appState.tracker.trackPageView("/Information");
		appState.tracker.dispatch();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, ViewFiles.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.empty_back:
				startActivity(new Intent(this, ViewFiles.class));
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
