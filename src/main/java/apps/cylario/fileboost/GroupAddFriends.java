/*
 * Shows the user's fellows in a grid so that some can be picked and added to the group whose id
 * arrives in the intent's "id" extra. A list saved in the "global_lists" preferences is shown at
 * once if there is one. retrieveFriends always fetches a fresh list on a background thread,
 * refills the grid on the UI thread and saves the list back. Tapping a cell adds that fellow's id
 * to send_ids; the add button sends all picked ids to group_add_friends.php and opens ViewFriends
 * when the result is below 1.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupAddFriends  extends ActionBarActivity {   
	
	GridView lv;
	private GridArrayAdapter adapter;
	/**
	 * Parallel to the adapter's list: index i holds the id of the fellow at grid position i. It is
	 * rebuilt by every fill.
	 */
	List<String> user_ids;
	/**
	 * Ids picked so far; fill never clears it, so picks survive a refresh of the grid.
	 */
	ArrayList<String> send_ids;
	LinearLayout loading;
	/**
	 * Holds the same Option objects as the adapter's list, so marking one here changes what the
	 * adapter draws.
	 */
	ArrayList<Option> option_list;
	/**
	 * Written on a worker thread in retrieveFriends and read on the UI thread afterwards.
	 */
	JSONArray jsonArray;
	SharedPreferences pref;
	private String id;
	MyApp appState;
	
    /* Creates the menu items */
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater i = getMenuInflater();
	    i.inflate(R.menu.empty, menu);
	    return super.onCreateOptionsMenu(menu);
	  }
    
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState); 
		setContentView(R.layout.group_add);
        
        setTitle("Add Fellows");
        
		appState = ((MyApp)getApplicationContext());
        
        loading = (LinearLayout) findViewById(R.id.loading_screen);
        send_ids = new ArrayList<String>();
        
        Bundle extras = getIntent().getExtras(); 
        // getExtras returns null for an intent without extras, so this screen has to be started
        // with the "id" extra.
        id = extras.getString("id");
        
        pref = getSharedPreferences("global_lists", MODE_PRIVATE);
        String friend_list = pref.getString("friend_list", "");
        
        // A saved list fills the grid right away; without one, the refresh indicator and loading
        // overlay show until retrieveFriends finishes.
        if(friend_list != "") {
            jsonArray = HttpHelper.parseArray(friend_list);
            fill(jsonArray);
        }  else {
        	getActionBarHelper().setRefreshActionItemState(true);
        	loading.setVisibility(View.VISIBLE);
        }
        
        // retrieveFriends starts its own worker thread, so this outer thread only launches it and
        // ends.
        Thread thread =  new Thread(new Runnable() {
			public void run() {
				retrieveFriends();
			}
		});
		thread.start();
        
        
        Button share = (Button) findViewById(R.id.add);
        share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// At least one fellow has to be picked before any request is sent.
				if(send_ids.size() == 0) {
					Toast.makeText(getBaseContext(), R.string.create_group_few_fellows, Toast.LENGTH_LONG).show();
				} else {
					loading.setVisibility(View.VISIBLE);
			        appState.tracker.trackPageView("/GroupAddFriends-Add");
					appState.tracker.dispatch();
					
					Thread thread =  new Thread(new Runnable() {
						public void run() {
							String path = "group_add_friends.php";
							// Each id is followed by a comma; for example group 7 with picks 4 and
							// 9 gives "id=7&friends=4,9,".
							String query = "id="+id+"&friends=";
							Iterator<String> it = send_ids.iterator();
							while(it.hasNext()) {
								String u = it.next();
								query += u+",";
							}
							
							// request returns an empty object when the reply does not parse.
							// httpQuery's error reply {"result":"13"} does parse and reaches the
							// "13" branch below.
							JSONObject json = appState.httpHelper.request(path,query);
							
							if(!json.isEmpty()) {
				        		String result = json.get("result").toString(); 
				        		// A result below 1 opens ViewFriends and finishes this screen.
				        		// Result 13 shows the timeout toast, and any other value above 0
				        		// only hides the overlay.
				        		if(Integer.parseInt(result) < 1) {
				        			Intent i = new Intent(getApplicationContext(), ViewFriends.class);
				        			startActivity(i);
				        			finish();
				        			
				        		} else if(result.equals("13")){
				        			runOnUiThread(new Runnable() {
				        			    public void run() {
				        			        Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();
				        			    }
				        			});
				        		}
				        	}
							// The overlay is hidden whatever the reply; a success has already left the screen.
							runOnUiThread(new Runnable() {
								public void run() {
									loading.setVisibility(View.GONE);
								}
							});
						}
					});
					thread.start();
				}
			}
		});
        
		appState.tracker.trackPageView("/GroupAddFriends");
		appState.tracker.dispatch();
		
        
    }

    /**
     * requestArray gives an empty array for a failed or timed-out request. That shows the timeout
     * toast and leaves the grid as it was.
     */
    public void retrieveFriends() {
    	// Retrieves the friend list from the server
    	Thread thread =  new Thread(new Runnable() {
			public void run() {
				String path = "get_friends.php";
				String query = "";
				jsonArray = appState.httpHelper.requestArray(path, query);
				
				// fill builds a new adapter and touches views, so it has to run on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if(!jsonArray.isEmpty()) {
							fill(jsonArray);
						} else {
							runOnUiThread(new Runnable() {
							    public void run() {
							        Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();
							    }
							});
						}
						 
						loading.setVisibility(View.GONE);
					}
				});
				
				// An empty reply (also what a failed request gives) keeps the saved list.
				if(!jsonArray.isEmpty()) {
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("friend_list", jsonArray.toJSONString());
					pref_edit.commit();
				}
			}
		});
		thread.start();
    }
    
    /**
     * Each entry needs "name", "image" and "id". Any exception, such as a missing key making get
     * return null and toString throw, ends the loop, and the entries read before it still show.
     */
    private void fill(JSONArray serverFiles) {
    	List< Option> files = new ArrayList< Option>();
    	user_ids = new ArrayList<String>();
    	option_list = new ArrayList<Option> ();
    	try {  
    		Iterator<JSONObject> i = serverFiles.iterator();
    		while(i.hasNext()) {
    			JSONObject entry = i.next();
    			
    			String name = entry.get("name").toString();
                String umg = entry.get("image").toString();
                
                Option oaux = new Option(name,"","",0,false,0,"", "", false, "", umg);
                
                user_ids.add(entry.get("id").toString());
                files.add(oaux);
                option_list.add(oaux);
    		}
    	} catch( Exception ex) {}
    	
    	// A new adapter and a new cache are built on every fill, so thumbnails cached by the
    	// previous adapter are not reused.
    	adapter = new GridArrayAdapter( this, R.layout.grid_view, files, appState);
		lv = (GridView) findViewById(R.id.friend_list);
		lv.setAdapter(adapter);
		// The text from emptyListText shows in place of the grid when the list has no entries.
		lv.setEmptyView(appState.emptyListText(R.string.no_friends));
		
	    lv.setOnItemClickListener(
		        new AdapterView.OnItemClickListener() {
		          @Override
		          public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
		            onFileClick(pos, v);
		          }
		        }
		    );
		
    }
    
    /**
     * Marks the pick in two ways: setViewSelected on the Option makes later getView calls paint
     * the selected colour, and the direct change to this cell's ImageView_back shows it at once.
     */
    private void onFileClick( int position, View v) {
    	setProgressBarIndeterminateVisibility(true);
    	
    	String id_user = user_ids.get(position);
    	
    	// The contains check keeps send_ids free of duplicates when the same cell is tapped twice.
    	if(!send_ids.contains(id_user)) send_ids.add(id_user);
    	
    	option_list.get(position).setViewSelected();
    	
    	v.findViewById(R.id.ImageView_back).setBackgroundColor(getResources().getColor(R.color.selected));
    	((ImageView)v.findViewById(R.id.ImageView_back)).setImageBitmap(null);
    	v.setClickable(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
        // Back opens FindFriends and finishes this screen; the key event still goes on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
    		Intent i = new Intent(this, FindFriends.class);
			startActivity(i);
			finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	 switch (item.getItemId()) {
    	 // The menu's back item opens ViewFiles, not FindFriends as the Back key does.
    	 case R.id.empty_back:
    		 Intent i = new Intent( this, ViewFiles.class);
			 startActivity(i);
			 finish();
    		 break;
    	 }
    	 return super.onOptionsItemSelected(item);
    }
    
    
}
