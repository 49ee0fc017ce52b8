/*
 * Lets the user pick friends from a grid and send a new group, made of a typed name and the picked
 * ids, to the server. On start it shows a cached friend list from the "global_lists" preferences
 * when one is stored, otherwise a loading view, and it always starts a fetch that refreshes both
 * the grid and that cache. fill builds three lists aligned by position: adapter items, user_ids
 * and option_list. onFileClick uses the tapped position to index them and gathers ids in send_ids.
 * The create button posts the name and send_ids on a worker thread. A numeric result below 1 opens
 * the friends view; any other result is shown as error text.
 */
package apps.cylario.fileboost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CreateGroup extends ActionBarActivity
{

   /**
    * Rebuilt by each call to fill, so it always matches the list most recently shown.
    */
   private GridArrayAdapter adapter;
   /**
    * Overwritten from the name field on each create tap, before the worker thread that reads it
    * starts.
    */
   private String name = "new group";
   MyApp appState;
   SharedPreferences pref;

   GridView lv;

   /**
    * Ids in the same order as the grid items, so a grid position maps straight to a user id.
    */
   List<String> user_ids;

   /**
    * Written by the fetch thread and read by the UI runnable it posts, so the runnable sees
    * whatever array was assigned last.
    */
   JSONArray jsonArray;
   /**
    * Ids picked for the group, with no duplicates; it lives for the whole activity and fill never
    * clears it.
    */
   ArrayList<String> send_ids;

   LinearLayout loading;
   /**
    * Same Option objects as the adapter holds, kept so a click can flag the tapped item as
    * selected.
    */
   ArrayList<Option> option_list;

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
      this.setContentView(R.layout.create_group);

      setTitle("New Group");

      appState = (MyApp) getApplicationContext();

      loading = (LinearLayout) findViewById(R.id.loading_screen);
      this.send_ids = new ArrayList<String>();

      this.pref = getSharedPreferences("global_lists", MODE_PRIVATE);
      String savedFriends = this.pref.getString("friend_list", "");

      if (savedFriends != "")
      {
         // A cached list is parsed and drawn at once; the background fetch below replaces it when
         // the server answers.
         this.jsonArray = HttpHelper.parseArray(savedFriends);
         fill(this.jsonArray);
      }
      else
      {
         // Without a cache, the spinner and loading view stay up until retrieveFriends posts its
         // result.
         getActionBarHelper().setRefreshActionItemState(true);
         this.loading.setVisibility(View.VISIBLE);
      }

      // -----Friend Request Thread-------/
      new Thread(new Runnable()
      {
         public void run()
         {
            // retrieveFriends starts its own thread, so this outer thread only launches that one
            // and ends.
            retrieveFriends();
         }
      }).start();
      // ---------------------------------/

      Button create = (Button) findViewById(R.id.create);
      create.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // With no ids picked, no request is made; this check also keeps the query trimming
            // below from cutting into "&friends=".
            if (send_ids.size() == 0)
            {
               Toast.makeText(getBaseContext(), R.string.create_group_few_fellows, Toast.LENGTH_LONG).show();
            }
            else
            {
               getActionBarHelper().setRefreshActionItemState(true);
               loading.setVisibility(View.VISIBLE);

               EditText text = (EditText) findViewById(R.id.group_name);
               // Read on the UI thread here, because the worker thread below must not touch the
               // view.
               name = text.getText().toString();

               // Close keyBoard
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               // The loading view's window token is used because it belongs to the same window as
               // the keyboard's focused field.
               imm.hideSoftInputFromWindow(loading.getWindowToken(), 0);

               // -----Create group Thread-------/
               new Thread(new Runnable()
               {
                  public void run()
                  {
                     String path = "create_group.php";
                     String query = "&friends=";
                     for (String id : send_ids)
                     {
                        query += id + ",";
                     }
                     // Drops the trailing comma; for picked ids 4 and 9, "&friends=4,9," becomes
                     // "&friends=4,9".
                     query = query.substring(0, query.length() - 1);
                     // If UTF-8 encoding throws, the raw name is sent in its place.
                     String name_enc = name;
                     try
                     {
                        name_enc = URLEncoder.encode(name, "UTF-8");
                     }
                     catch (UnsupportedEncodingException e)
                     {
                        e.printStackTrace();
                     }
                     // forced holds the same query with the unencoded name; httpHelper.request
                     // gets both strings.
                     String forced = "name=" + name + query;
                     query = "name=" + name_enc + query;
                     JSONObject json = appState.httpHelper.request(path, query, forced);
                     if (!json.isEmpty())
                     {
                        final String result = json.get("result").toString();
                        // A numeric result below 1 means success and moves to the friends view.
                        // Any other value, text included, is shown as the error text.
                        if (result.matches("-?\\d+") && Integer.parseInt(result) < 1)
                        {
                           Intent i = new Intent(getApplicationContext(), ViewFriends.class);
                           startActivity(i);
                           finish();
                        }
                        else
                        {
                           runOnUiThread(new Runnable()
                           {
                              public void run()
                              {
                                 TextView error = (TextView) findViewById(R.id.error_text);
                                 error.setText(result);

                                 getActionBarHelper().setRefreshActionItemState(false);
                                 loading.setVisibility(View.GONE);
                              }
                           });
                        }
                     }
                     else
                     {
                        // An empty reply ends the loading state with nothing to show.
                        runOnUiThread(new Runnable()
                        {
                           public void run()
                           {
                              getActionBarHelper().setRefreshActionItemState(false);
                              loading.setVisibility(View.GONE);
                           }
                        });
                     }
                  }
               }).start();
               // --------------------------------/
            }
         }
      });

      // The page view is queued and then dispatched right away.
      appState.tracker.trackPageView("/CreateGroup");
      appState.tracker.dispatch();
   }

   /**
    * Fetches the friend list on a background thread and refreshes the grid on the UI thread. It
    * then overwrites the cached copy with whatever non-empty list the server returned.
    */
   public void retrieveFriends()
   {
      // The fetch runs off the UI thread; grid and loading-view updates are posted back with
      // runOnUiThread.
      Thread fr = new Thread(new Runnable()
      {
         public void run()
         {
            String path = "get_friends.php";
            jsonArray = appState.httpHelper.requestArray(path, "");
            runOnUiThread(new Runnable()
            {
               public void run()
               {
                  // An empty reply keeps whatever grid is already shown, such as the cached list.
                  if (!jsonArray.isEmpty())
                  {
                     fill(jsonArray);
                  }
                  // The loading state ends whether or not the reply had friends.
                  getActionBarHelper().setRefreshActionItemState(false);
                  loading.setVisibility(View.GONE);
               }
            });

            // Guardar preferencias
            if (!jsonArray.isEmpty())
            {
               SharedPreferences.Editor pref_edit = pref.edit();
               // Saved after the UI update is posted, so the grid does not wait on the write. An
               // empty response keeps the cached copy.
               pref_edit.putString("friend_list", jsonArray.toJSONString());
               pref_edit.commit();
            }
         }
      });
      fr.start();
   }

   /**
    * Turns each server row into an Option and its id; if reading a row throws, the loop stops, and
    * the rows read before it are still shown.
    */
   private void fill(JSONArray serverFiles)
   {
      List<Option> files = new ArrayList<Option>();
      // Replaced rather than cleared, so positions line up with the new adapter built below.
      user_ids = new ArrayList<String>();
      option_list = new ArrayList<Option>();

      try
      {
         for (JSONObject fileP : (Iterable<JSONObject>) serverFiles)
         {
            String name = fileP.get("name").toString();
            String umg = fileP.get("image").toString();

            // Only the name and image come from the server row; the other constructor arguments
            // are fixed.
            Option oaux = new Option(name, "", "", 0, false, 0, "", "", false, "", umg);
            user_ids.add(fileP.get("id").toString());
            files.add(oaux);
            option_list.add(oaux);
         }
      }
      catch (Exception e1)
      {
         e1.printStackTrace();
      }

      this.adapter = new GridArrayAdapter(CreateGroup.this, R.layout.grid_view, files, appState);
      lv = (GridView) findViewById(R.id.friend_list);
      lv.setAdapter(this.adapter);
      // When the list has no items, the grid shows the no_friends text instead.
      lv.setEmptyView(appState.emptyListText(R.string.no_friends));
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         public void onItemClick(AdapterView<?> lv, View v, int pos, long id)
         {
            onFileClick(pos, v);
         }
      });
   }

   /**
    * Selection only appends to send_ids, once per id; nothing here removes an id.
    */
   private void onFileClick(int position, View v)
   {
      setProgressBarIndeterminateVisibility(true);
      // Valid because fill added ids and adapter items in the same loop order.
      final String id_user = this.user_ids.get(position);
      if (!this.send_ids.contains(id_user))
      {
         this.send_ids.add(id_user);
      }

      // The item is marked selected in its Option and on screen: selected colour and cleared
      // image.
      this.option_list.get(position).setViewSelected();
      v.findViewById(R.id.ImageView_back).setBackgroundColor(getResources().getColor(R.color.selected));
      ((ImageView) v.findViewById(R.id.ImageView_back)).setImageBitmap(null);
      v.setClickable(false);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back goes to FindFriends and finishes this screen; the super call still runs afterwards.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         Intent i = new Intent(this, FindFriends.class);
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
         // The menu's back item goes to ViewFiles, not to the screen the back key opens.
         case R.id.empty_back:
            Intent i = new Intent(this, ViewFiles.class);
            startActivity(i);
            finish();
            break;
      }
      return super.onOptionsItemSelected(item);
   }
}
