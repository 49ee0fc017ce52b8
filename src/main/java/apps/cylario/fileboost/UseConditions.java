package apps.cylario.fileboost;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The conditions of use, shown from the sign up form.
 */
public class UseConditions {

	private Activity activity;

	public UseConditions(Activity activity) {
		this.activity = activity;
	}

	public AlertDialog getFullLogDialog() {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.conditions_title)
			.setMessage(R.string.conditions_text)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
