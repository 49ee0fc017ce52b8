package apps.cylario.fileboost;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.actionbarcompat.ActionBarActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

/**
 * Base of the screens that sign in with Google+. The subclass starts the connection and gets
 * onConnectedGPlus / onDisconnectedGPlus.
 */
public abstract class GPlusActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	protected static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	MyApp appState;
	PlusClient mPlusClient;
	ConnectionResult mConnectionResult;
	ProgressDialog mConnectionProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = (MyApp) getApplicationContext();
		mPlusClient = new PlusClient.Builder(this, this, this).build();
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Signing in...");
	}

	public abstract void onConnectedGPlus(Bundle b);

	public abstract void onDisconnectedGPlus();

	@Override
	public void onConnected(Bundle connectionHint) {
		mConnectionProgressDialog.dismiss();
		onConnectedGPlus(connectionHint);
	}

	@Override
	public void onDisconnected() {
		onDisconnectedGPlus();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Kept so that the next sign in tries to resolve it
		mConnectionResult = result;
		mConnectionProgressDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}
}
