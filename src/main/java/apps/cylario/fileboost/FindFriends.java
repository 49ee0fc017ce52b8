/*
 * Lets the user search for other users by text, lists the matches and sends a friend request when
 * one is tapped. It also uploads the phone's contacts and, when a stored Facebook token exists,
 * the Facebook friend ids, so the server can add them. Every server call runs on its own
 * background thread and posts its result back with runOnUiThread. A shared loading view is shown
 * before work starts. The two upload jobs coordinate through the oneThreadEnd flag under the
 * activity's lock, so the loading view is hidden only once both are done. The back key and menu
 * items open another screen and finish this one.
 */
package apps.cylario.fileboost;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FindFriends extends ActionBarActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Adds the new_group menu; its find_friends_new_group and find_friends_back items, plus
		// the home button, are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.new_group, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Application object cast in onCreate; it supplies httpHelper, tracker, facebook and
	 * emptyListText, which every other method here relies on.
	 */
	MyApp appState;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    this.setContentView(R.layout.find_friends);
	    this.setTitle("Find Friends");
	    
	    appState = ((MyApp)getApplicationContext());
	    loading = (LinearLayout)findViewById(R.id.loading_screen);
	    Button send = (Button)findViewById(R.id.find);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The loading view is shown first and hidden either by the short-search branch
				// below or by the UI runnable after the request returns.
				loading.setVisibility(View.VISIBLE);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(loading.getWindowToken(), 0);
				
				String search = ((EditText)findViewById(R.id.find_text)).getText().toString();
				
				// Searches under 3 characters send no request: typing "ab" only hides the loading
				// view again.
				if(search.length() < 3){
					loading.setVisibility(View.GONE);
				}else{
					try {
						// urlExtras is a field. If encoding threw, the value from the previous
						// request would be sent.
						urlExtras = "search=" + URLEncoder.encode(search, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// The same query, unencoded, is passed alongside the encoded urlExtras to
					// requestArray.
					final String forced = "search=" + search;
						
					Thread thread = new Thread(new Runnable(){
						public void run(){
							String path = "find_friends.php";
							// jsonArray is a field written here on the worker thread and read only
							// in the runnable posted right after, so the read sees this request's
							// result.
							jsonArray = appState.httpHelper.requestArray(path,urlExtras, forced);
								
							runOnUiThread(new Runnable(){
				        		public void run(){
				        			// An empty result leaves any earlier list on screen untouched;
				        			// only the loading view is hidden.
				        			if(!jsonArray.isEmpty()){
				        				fill(jsonArray);
				        			}
				        			loading.setVisibility(View.GONE);
				        		}
				        	});
						}
					});
					thread.start();					
					// The page view is tracked as soon as the thread starts, without waiting for
					// the search result.
					appState.tracker.trackPageView("/FindFriends-Find");
					appState.tracker.dispatch();
				}
			}
		});
	    
	    //Facebook
	    mPrefs = getSharedPreferences("facebook", MODE_PRIVATE);
        // Final so the click listener can capture it; whether it is null decides if the Facebook
        // job runs at all and how the contacts job hides the loading view.
        final String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
		if(access_token != null) {
			appState.facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
        	appState.facebook.setAccessExpires(expires);
        }
        
        Button facebook = (Button) findViewById(R.id.facebook3);
        facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
             	loading.setVisibility(View.VISIBLE);
             	
             	//Carregar contactes
             	findContacts(access_token);
             	//Carregar contactes facebook
             	findFriendsFacebook(access_token);
             	
             	appState.tracker.trackPageView("/AddContacts");
				appState.tracker.dispatch();
            }
        });
	    
	    appState.tracker.trackPageView("/FindFriends");
		appState.tracker.dispatch();
	}
	
	//Facebook
	private SharedPreferences mPrefs;
	//Varios
	LinearLayout loading;
	String urlExtras = "";
	JSONArray jsonArray;
	//Hilos
	boolean oneThreadEnd = false;
	//Adapter, lista y arrayas
	private FileArrayAdapter adapter;
	ListView lv;
	/**
	 * user_ids and user_names are parallel lists indexed by list position and rebuilt on every
	 * fill.
	 */
	List<String> user_ids;
	List<String> user_names;
	
	/**
	 * Uploads the phone's contacts and shows how many were added; access_token is used only to
	 * know whether a Facebook job is also running.
	 */
	public void findContacts(final String access_token){
		Thread thread2 = new Thread(new Runnable(){
			public void run(){
				UPlayHelper uh = new UPlayHelper(getApplicationContext());
				// Contacts are joined with commas, e.g. {"a","b"} becomes "a,b".
				String cont = implode(uh.getContacts(),",");
				// A local that shadows the field, so this upload does not overwrite the search
				// query held in the field.
				String urlExtras = "contacts=" + cont; 
            	String path = "add_contacts.php";
            	final JSONObject json = appState.httpHelper.request(path, urlExtras);
                
            	if(!json.isEmpty()){
					// Only result "0" shows the toast with the server's count; other results and
					// empty responses show nothing.
					if(json.get("result").toString().equals("0")){
						final String number = json.get("number").toString();
						
						runOnUiThread(new Runnable(){
				    		public void run(){
				    			Toast toast2 = Toast.makeText(getApplicationContext(), number + " contacts added", Toast.LENGTH_LONG);
				    			toast2.show();
				    		}
				    	});
					}
            	}
                
            	//Control thread para activar la visibilidad del loading
            	synchronized(FindFriends.this){
	            	// With no token the Facebook job never starts, so this job hides the loading
	            	// view alone; otherwise only the job that finishes second hides it.
	            	if(oneThreadEnd || access_token == null){
	            		runOnUiThread(new Runnable(){
					    	public void run(){
					    		loading.setVisibility(View.GONE);
					    		oneThreadEnd = false;
					    	}
					    });
					}else{
						// First of the two jobs to finish only marks the flag and leaves the loading
						// view for the other one. Both jobs check and mark it under one lock.
						oneThreadEnd = true;
					}
            	}
			}
		});
		thread2.start();
	}
	
	/**
	 * Does nothing when access_token is null, which the contacts job accounts for when hiding the
	 * loading view.
	 */
	public void findFriendsFacebook(final String access_token){
		//Si conseguimos el access_token pedir datos a facebook 
		if(access_token != null){
			Thread thread1 = new Thread(new Runnable(){
				public void run(){
					String res = "";
					Bundle params = new Bundle();
		            // The Graph "me/friends" request is limited to name, picture and location;
		            // only each friend's id is used below.
		            params.putString("fields", "name, picture, location");
		            try {
		            	res = appState.facebook.request("me/friends", params);
		            } catch (MalformedURLException e) {
		            	e.printStackTrace();
		            } catch (IOException e) {
		            	e.printStackTrace();
		            }
		            
		            // An empty response skips the upload and navigation but still takes part in
		            // the completion handshake below.
		            if (res != ""){
						JSONObject jo = HttpHelper.parse(""+res);
						JSONArray ja = HttpHelper.parseArray(""+jo.get("data"));
						
						String ffs = "";
					    // Looping every object item
					    Iterator<JSONObject> it = ja.iterator();
					    while (it.hasNext()) {	
					        JSONObject jo1 = HttpHelper.parse(""+it.next());
					        //Creamos la lista con las id de los contactos de facebook
					        ffs = ffs + jo1.get("id") + ",";
					    }
					    
					    //Llamada al servidor con los ids de facebook 
					    String urlExtras = "contacts="+ffs;
						String path = "add_contacts_fb.php";
			        	final JSONObject json = appState.httpHelper.request(path, urlExtras);
		                
		            	if(!json.isEmpty()){
							if(json.get("result").toString().equals("0")){
								final String number = json.get("number").toString();
								runOnUiThread(new Runnable(){
						    		public void run(){
						    			Toast toast2 = Toast.makeText(getApplicationContext(), number + " contacts added", Toast.LENGTH_LONG);
						    			toast2.show();
						    		}
						    	});
							}
		            	}
		            		
		            	//Pasa a la otra activity
		            	Intent i = new Intent(getApplicationContext(), ViewFriends.class);
						startActivity(i);
						finish();
		            }
	            	
		            //Control thread para activar la visibilidad del loading
	            	synchronized(FindFriends.this){
		            	// Same handshake as in findContacts: the first job to finish sets the
		            	// flag, and the second hides the loading view.
		            	if(oneThreadEnd){
		            		runOnUiThread(new Runnable(){
						    	public void run(){
						    		loading.setVisibility(View.GONE);
						    		oneThreadEnd = false;
						    	}
						    });
						}else{
							oneThreadEnd = true;
						}
	            	}
				}
			});
		    thread1.start();
		}
	}
	
	/**
	 * No delimiter is placed before the first element; an empty array gives "".
	 */
	public static String implode(String[] ary, String delim) {
        String out = "";
        for(int i=0; i<ary.length; i++) {
            if(i!=0) { out += delim; }
            out += ary[i];
        }
        return out;
    }
	
	//Este metodo llena la lista
	private void fill(JSONArray serverFiles){
		
		// All three lists are filled in one loop so that index i of each refers to the same user.
		List<Option> files = new ArrayList<Option>();
		user_ids = new ArrayList<String>();
		user_names = new ArrayList<String>();
		
		//Add the name and user image to the list and adapter
		try {
            // Looping every user object item
            Iterator<JSONObject> it = serverFiles.iterator();
            while (it.hasNext()) {
                JSONObject entry = it.next();
            	String name = entry.get("name").toString();
				String umg = entry.get("image").toString();
				user_ids.add(entry.get("id").toString());
            	files.add(new Option(name, "", "", 0, false, 0, "", "", false, "", umg));
				user_names.add(entry.get("name").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		adapter = new FileArrayAdapter(this,R.layout.file_view,files,appState);
		lv = (ListView)findViewById(R.id.friend_list);
		lv.setAdapter(adapter);
        // The empty view appears when the server returned users but none could be read.
        lv.setEmptyView(appState.emptyListText(R.string.no_friends));
		
		// item selected of the list:
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
				// pos is the position in the adapter, which matches the indexes of user_ids and
				// user_names built in fill.
				onFileClick(pos, v);
			}
			
		});
	}
	
	//Quan es fa click a un item de la llista s'envia una petició d'amistat
	private void onFileClick(int position, View v) {
		// Show the progress bar
		setProgressBarIndeterminateVisibility(true);
		//Mirem la id i el nom del contacte seguin la posició marcada
		final String id_user = user_ids.get(position);
		final String user_name = user_names.get(position);
		//Fem una peticio al servidor amb la path i els extras
		Thread thread1 = new Thread(new Runnable(){
    		public void run(){
    			String path = "add_friend.php";
    			// The query is the tapped user's id, e.g. "id=42".
    			String query = "id="+id_user;
    			final JSONObject json = appState.httpHelper.request(path, query);
    			runOnUiThread(new Runnable(){
		    		public void run(){
		    			setProgressBarIndeterminateVisibility(false);
		    			// An empty response gives "error: Empty"; otherwise the server's result
		    			// code decides which message is shown.
		    			if(!json.isEmpty()){
			    			getActionBarHelper().setRefreshActionItemState(false);
			    			
			    			//Comprovem si el resultat es 0
			    			String result = json.get("result").toString();
			    			// "0" means the request was sent. Any other code is turned into text
			    			// by getErrorText.
			    			if(result.equals("0")){
			    				String text = getResources().getString(R.string.friend_req_sent)+user_name;
			    				Toast.makeText(FindFriends.this, text, Toast.LENGTH_LONG).show();	
			    			}else{
			    				Toast.makeText(FindFriends.this, "error: " + getErrorText(result), Toast.LENGTH_LONG).show();
			    			}
		    			}else{
		    				Toast.makeText(FindFriends.this, "error: Empty", Toast.LENGTH_LONG).show();
		    			}
		    		}
		    	});
    		}
		});
		thread1.start();
	}
	
	/**
	 * Only "401" maps to a resource string; any other code yields the plain "Error".
	 */
	private String getErrorText(String result) {
		// Set the error text depending on the error code
    	String error = "Error";
    	if (result.equals("401")) error = getResources().getString(R.string.error_code_401);
		return error;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens ViewFriends and finishes this screen, then still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent i = new Intent(this, ViewFriends.class);
			startActivity(i);
			finish();
        }
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    // Each item opens a screen and finishes this one; home goes to ViewFiles, the new-group
	    // item to CreateGroup and the back item to ViewFriends.
	    switch(item.getItemId()){
		    case android.R.id.home:
	    		Intent i3 = new Intent(this, ViewFiles.class);
				startActivity(i3);
				finish();
	
				break;
				
		    case R.id.find_friends_new_group:
	    		Intent i = new Intent(this, CreateGroup.class);
				startActivity(i);
				finish();
	    		
		    	break;

		    case R.id.find_friends_back:
	    		Intent i2 = new Intent(this, ViewFriends.class);
				startActivity(i2);
				finish();
	    		
	    		break;
	    }

	    // super is called for every item, including the ones handled above.
	    return super.onOptionsItemSelected(item);
	}
}
