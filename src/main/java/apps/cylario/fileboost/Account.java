/*
 * Shows the user's account screen: the nick, the app version and a pay button labelled by the paid
 * tier stored in MyApp. Both buttons open ProductsList. The back key, the home icon and the back
 * menu item each open ViewFiles and finish this activity. Opening the screen records an "/Account"
 * page view.
 */
package apps.cylario.fileboost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.actionbarcompat.ActionBarActivity;

public class Account extends ActionBarActivity {
	
  // Variable para guardar los ajustes de la applicacion
  SharedPreferences pref;
  MyApp appState;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.empty, menu);
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accounts);
    setTitle("Account");
    appState = ((MyApp)getApplicationContext());
    
    Button pay = (Button)findViewById(R.id.pay_type);
    // Both buttons open the same ProductsList screen and call finish, so this screen is not left
    // behind them on the back stack.
    pay.setOnClickListener(new View.OnClickListener() {@Override
    public void onClick(View v) {Intent i = new Intent(getApplicationContext(), ProductsList.class);startActivity(i);finish();}});
    Button upgrade = (Button)findViewById(R.id.upgrade_account);
    upgrade.setOnClickListener(new View.OnClickListener() {@Override
    public void onClick(View v) {Intent i = new Intent(getApplicationContext(), ProductsList.class);startActivity(i);finish();}});
    
    // The label starts as basic and is only replaced when PAY_VERSION equals PRO_VERSION or
    // ULTIMATE_VERSION. For example, a PRO user gets R.string.pro, and any other value keeps
    // R.string.basic.
    int idText = R.string.basic;if (appState.PAY_VERSION == MyApp.PRO_VERSION) idText = R.string.pro;if (appState.PAY_VERSION == MyApp.ULTIMATE_VERSION) idText = R.string.ultimate;
    pay.setText(idText);
    
    TextView txt = (TextView) findViewById(R.id.name);
    TextView version = (TextView) findViewById(R.id.version);
    
    txt.setText(appState.USER_NICK);
    // The version name is prefixed with "v", so a versionName of "1.2" is shown as "v1.2".
    version.setText("v"+appState.versionName);
    
    // Analytics
    appState.tracker.trackPageView("/Account");
    appState.tracker.dispatch();
  }
  
  /**
   * Back opens ViewFiles and finishes this activity, and the key event is still passed on to super
   * afterwards.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {  
      // SHIFT BACK     
      if (keyCode == KeyEvent.KEYCODE_BACK) {
           Intent i = new Intent(Account.this, ViewFiles.class);
           startActivity(i);
           finish();
      }
      return super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
          Intent i = new Intent(Account.this, ViewFiles.class);
          startActivity(i);
          finish();
          break;
      // empty_back comes from R.menu.empty, inflated in onCreateOptionsMenu, and behaves the same
      // as the home icon.
      case R.id.empty_back:
          i = new Intent(Account.this, ViewFiles.class);
          startActivity(i);
          finish();
          break;
      }
      return super.onOptionsItemSelected(item);
  }
}
