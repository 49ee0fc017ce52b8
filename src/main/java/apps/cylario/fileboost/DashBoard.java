/*
 * Home screen with six tiles. Each tile starts one activity (files, friends, new file, find
 * friends, settings, information) and finishes the dashboard, so it is not left behind the new
 * screen. The back key finishes it too. Opening it records a page view with the app's tracker and
 * dispatches it at once.
 */
package apps.cylario.fileboost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Plain Activity without the action bar helper, since the title bar is removed.
 */
public class DashBoard extends Activity
{

   MyApp appState;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView, so this line has to stay above
      // it.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      this.setContentView(R.layout.dashboard);

      // The shared application object gives access to the tracker used at the end of onCreate.
      this.appState = (MyApp) getApplicationContext();

      LinearLayout files = (LinearLayout) findViewById(R.id.dash_view_files);
      files.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            // Every tile follows this pattern: start the target, then finish so back from the
            // target does not return here.
            Intent i = new Intent(getApplicationContext(), ViewFiles.class);
            startActivity(i);
            finish();
         }
      });

      LinearLayout friends = (LinearLayout) findViewById(R.id.dash_view_friends);
      friends.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            Intent i = new Intent(getApplicationContext(), ViewFriends.class);
            startActivity(i);
            finish();
         }
      });

      LinearLayout nFile = (LinearLayout) findViewById(R.id.dash_new_file);
      nFile.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            Intent i = new Intent(getApplicationContext(), PickFile.class);
            startActivity(i);
            finish();
         }
      });

      LinearLayout add_fr = (LinearLayout) findViewById(R.id.dash_add_friends);
      add_fr.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            Intent i = new Intent(getApplicationContext(), FindFriends.class);
            startActivity(i);
            finish();
         }
      });

      LinearLayout settings = (LinearLayout) findViewById(R.id.dash_settings);
      settings.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            Intent i = new Intent(getApplicationContext(), Settings.class);
            startActivity(i);
            finish();
         }
      });

      LinearLayout info = (LinearLayout) findViewById(R.id.dash_info);
      info.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View arg0)
         {
            Intent i = new Intent(getApplicationContext(), Information.class);
            startActivity(i);
            finish();
         }
      });

      // Tracked only once layout and listeners are set up.
      appState.tracker.trackPageView("/Dashboard");
      appState.tracker.dispatch();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         // Closes the dashboard; super still receives the key.
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }

}
