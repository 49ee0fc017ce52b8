package apps.cylario.fileboost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.simple.JSONObject;

/**
 * Log in with e-mail and password.
 */
public class Login extends ActionBarActivity {

	MyApp appState;
	LinearLayout loading;
	String result;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		appState = ((MyApp) getApplicationContext());
		loading = (LinearLayout) findViewById(R.id.loading_screen);

		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loading.setVisibility(View.VISIBLE);
				final String mail = ((EditText) findViewById(R.id.mail)).getText().toString();
				final String pass = ((EditText) findViewById(R.id.password)).getText().toString();
				new Thread(new Runnable() {
					public void run() {
						sendLogin(mail, pass);
					}
				}).start();
			}
		});

		appState.tracker.trackPageView("/Login");
		appState.tracker.dispatch();
	}

	private void sendLogin(String mail, String pass) {
		String query = "";
		try {
			query = "email=" + URLEncoder.encode(mail, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		JSONObject json = appState.httpHelper.request("login.php", query, "email=" + mail + "&password=" + pass);
		if (!json.isEmpty()) {
			result = json.get("result").toString();
			if (result.equals("0")) {
				// save local data session, as the sign up does
				SharedPreferences.Editor pref_edit = getSharedPreferences("session", MODE_PRIVATE).edit();
				pref_edit.putString("user_id", json.get("id").toString());
				pref_edit.putString("user_uid", json.get("uid").toString());
				pref_edit.putString("user_nick", json.get("nick").toString());
				pref_edit.commit();
				appState.recargar();
				appState.urlUserData();
				appState.tracker.trackPageView("/Login-OK");
				appState.tracker.dispatch();
				startActivity(new Intent(getApplicationContext(), ViewFiles.class));
				finish();
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (result.equals("13"))
							Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();
						else
							setErrorText(result);
					}
				});
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				loading.setVisibility(View.GONE);
			}
		});
	}

	private void setErrorText(String result) {
		String text = "Error (" + result + ")";
		if (result.equals("106"))
			text = getResources().getString(R.string.error_code_106);
		else if (result.equals("103"))
			text = getResources().getString(R.string.error_code_103);
		else if (result.equals("104"))
			text = getResources().getString(R.string.error_code_104);
		TextView error = (TextView) findViewById(R.id.error_text);
		error.setVisibility(View.VISIBLE);
		error.setText(text);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, Register.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.empty_back:
				startActivity(new Intent(this, Register.class));
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
