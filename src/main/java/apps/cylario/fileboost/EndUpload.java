/*
 * Screen shown after an upload. Only the free version sees it: any other PAY_VERSION goes straight
 * to ViewFiles and finishes. Free users get a go-pro button that opens ProductsList and a close
 * button that opens ViewFiles. The back key, the home item and the menu's back item all lead to
 * ViewFiles and finish this screen.
 */
package apps.cylario.fileboost;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.actionbarcompat.ActionBarActivity;

public class EndUpload extends ActionBarActivity
{
   MyApp appState;

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.empty, menu);
      return (super.onCreateOptionsMenu(menu));
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.end_upload);

      appState = ((MyApp) getApplicationContext());

      // Any version other than FREE_VERSION skips the screen; tracking below is only done for the
      // free one.
      if (appState.PAY_VERSION != MyApp.FREE_VERSION)
      {
         Intent i = new Intent(getBaseContext(), ViewFiles.class);
         startActivity(i);
         finish();
      }
      else
      {
         ImageView logotipo = (ImageView) findViewById(R.id.image_logo);
         // In landscape the logo is hidden.
         if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
         {
            logotipo.setVisibility(View.GONE);
         }

         Button gopro = (Button) findViewById(R.id.go_pro);
         gopro.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               // Opens the product list and finishes, so back from there does not return to this
               // screen.
               Intent i = new Intent(getBaseContext(), ProductsList.class);
               startActivity(i);
               finish();
            }
         });

         Button close = (Button) findViewById(R.id.close_end);
         close.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               Intent i = new Intent(getBaseContext(), ViewFiles.class);
               startActivity(i);
               finish();
            }
         });

         // Counted only for free users, who actually see the screen.
         appState.tracker.trackPageView("/EndUpload");
         appState.tracker.dispatch();
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         // Back goes to the files list rather than to the previous screen; super still receives
         // the key.
         Intent i = new Intent(this, ViewFiles.class);
         startActivity(i);
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      switch (item.getItemId())
      {
         // The home button and the empty_back item act the same: open ViewFiles and finish.
         case android.R.id.home:
            Intent i = new Intent(this, ViewFiles.class);
            startActivity(i);
            finish();
            break;

         case R.id.empty_back:
            Intent j = new Intent(this, ViewFiles.class);
            startActivity(j);
            finish();
            break;
      }
      return super.onOptionsItemSelected(item);
   }
}
