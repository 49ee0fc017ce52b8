package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * What is new in this version, shown once per version.
 */
public class ChangeLog {

	private Context context;
	private SharedPreferences pref;
	private String thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		pref = context.getSharedPreferences("changelog", Context.MODE_PRIVATE);
		thisVersion = ((MyApp) context.getApplicationContext()).versionName;
	}

	public boolean firstRun() {
		return !thisVersion.equals(pref.getString("last_version", ""));
	}

	public AlertDialog getLogDialog() {
		pref.edit().putString("last_version", thisVersion).commit();
		return new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.changelog_title, thisVersion))
			.setMessage(R.string.changelog_text)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
