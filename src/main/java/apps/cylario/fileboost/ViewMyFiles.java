/*
 * Shows the signed-in user's own files in a grid and lets them open one or move to other screens.
 * onCreate fills the grid at once from a JSON list cached in SharedPreferences, then fetches a
 * fresh list on a background thread; the result is passed to fill on the UI thread and, if not
 * empty, written back to the cache. fill rebuilds two parallel lists from the JSON, one of display
 * rows for the adapter and one of ObjFile records that onFileClick reads by grid position. Most
 * navigation starts another activity and finishes this one.
 */
package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;
import com.cylario.util.PClog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ViewMyFiles extends ActionBarActivity {
    List<Option> files;
    List<ObjFile> file_objs;
    GridView lv;
    Button shareButton;
    LinearLayout loading;
    MyApp appState;
    /**
     * Last fetched or cached list; the background threads in onCreate and refresh assign it, and
     * the runnables they post to the UI thread read it.
     */
    JSONArray jsonArray;
    String urlExtras="";
    private GridArrayAdapter adapter;
    /**
     * Starts at 100 so the first scroll event, fired before fill resets it, sees a smaller
     * position and leaves the share button visible.
     */
    int myLastVisiblePos = 100;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.files, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_files);
        appState = ((MyApp)this.getApplicationContext());
        loading = ((LinearLayout)findViewById(R.id.loading_screen));
        // The change log replaces the find-friends prompt on a first run, so at most one of the
        // two dialogs opens here.
        ChangeLog cl = new ChangeLog(this);
		if (cl.firstRun())
			 cl.getLogDialog().show();
		else
			showFindFriendsDialog();
		
        final SharedPreferences pref = getSharedPreferences("global_lists",MODE_PRIVATE);
        String savedFiles = pref.getString("file_list_mine", "");
        if (savedFiles!="" ){
        	jsonArray = HttpHelper.parseArray(savedFiles);
        	fill(jsonArray);
        } else{
        	//show a loading while request goes through
        	loading.setVisibility(View.VISIBLE);
        }
        // Shows the refresh spinner until the request below returns and the posted runnable turns
        // it off.
        getActionBarHelper().setRefreshActionItemState(true);
        
        shareButton = ((Button)findViewById(R.id.buton_send));
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), PickFile.class);
                startActivity(i);
	    		finish();
            }
        }); 
        lv = (GridView)findViewById(R.id.file_list);
        lv.setEmptyView(appState.emptyListText(R.string.no_files));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
            	onFileClick(pos);
            }
        });  
		// Hides the share button while scrolling down and shows it while scrolling up. For
		// example, a first visible position going from 2 to 4 hides it, 4 to 3 shows it, and an
		// unchanged position leaves it as is.
		lv.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int currentFirstVisPos = view.getFirstVisiblePosition();
				if (currentFirstVisPos > myLastVisiblePos) shareButton.setVisibility(View.GONE);
		        if(currentFirstVisPos < myLastVisiblePos) shareButton.setVisibility(View.VISIBLE);
		        myLastVisiblePos = currentFirstVisPos;
			}

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {}
		});
        
        // populate the list
    	new Thread(new Runnable() {
    		public void run() {
    			String path = "file_list_mine.php";
    			jsonArray = appState.httpHelper.requestArray(path, "");
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					// An empty response leaves the cached grid in place and only shows a
    					// no-connection toast.
    					if (!jsonArray.isEmpty()) fill(jsonArray);
    					else Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
    					getActionBarHelper().setRefreshActionItemState(false);
    					loading.setVisibility(View.GONE);
    	            }
    	        });
				// This runs on the background thread, so the synchronous commit stays off the UI
				// thread. An empty response keeps the cached list. The next onCreate fills the
				// grid from this cache before the request returns.
				if (!jsonArray.isEmpty()) {
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("file_list_mine", jsonArray.toJSONString());
					pref_edit.commit();
				}
    		}
    	}).start(); 
        Button personal_files = ((Button)findViewById(R.id.my_files));
        Button all_files = ((Button)findViewById(R.id.all_files));
        all_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(), ViewFiles.class);
                startActivity(i);
	    		finish();
            }
        }); 
        // Marks the "my files" tab as selected and the "all files" tab as not.
        personal_files.setBackgroundResource(R.drawable.button_th_focus);
        all_files.setBackgroundResource(R.drawable.button_th);
        appState.tracker.trackPageView("/ViewFilesMine");
        appState.tracker.dispatch();
    }

    /**
     * Holds what a click needs for one grid row, kept apart from the display rows built in fill.
     */
    public class ObjFile {
    	public String name;
    	public String url;
    	public int id;
    	public boolean is_system;
    	
    	public ObjFile(String n, String u, int i,boolean s){
    		name = n;
    		url = u;
    		id = i;
    		is_system = s;
    	}
    }
    
    /**
     * Both lists are rebuilt from scratch, so a new response replaces the rows rather than adding
     * to them. Any parse error, such as a missing key or a non-numeric id, ends the loop; rows
     * read before it stay, and the adapter is still set with that partial list.
     */
    private void fill(JSONArray my_files_db){
    	setTitle("");
    	files = new ArrayList<Option>();
		file_objs = new ArrayList<ObjFile>();
		try {
			
			Iterator<JSONObject> iterator = my_files_db.iterator();
		    while (iterator.hasNext()) {
		        JSONObject entry = iterator.next();
		        // A badge value of -1 marks a highlighted entry with no count; a positive news
		        // count always wins. For example, highlight true with news 0 gives -1, and
		        // highlight true with news 3 gives 3.
		        int total_news = 0;
		        int news = Integer.parseInt(entry.get("news").toString());
		        boolean highlight = Boolean.parseBoolean(entry.get("highlight").toString());
		        if (highlight) total_news = -1;
		        if (news > 0) total_news = news;
		        String name = entry.get("name").toString();
		        int id = Integer.parseInt(entry.get("id").toString());
		        String url = entry.get("url").toString();
		        boolean is_private = Boolean.parseBoolean(entry.get("is_private").toString());
		        boolean is_system = Boolean.parseBoolean(entry.get("is_system").toString());
		        String data;
		        String created;
		        String description=entry.get("description").toString();
		        // A non-empty data_big string is shown as is; otherwise the numeric data field is
		        // parsed as a long and formatted by SupportFB.formatTime.
		        if (!entry.get("data_big").toString().equals("")){
		        	created=entry.get("user").toString();
					data = entry.get("data_big").toString();
				}
		        else {
		        	created=entry.get("user").toString();
		        	data = SupportFB.formatTime(Long.parseLong(entry.get("data").toString()));
		        }
		        String who="";
		        String userimage=entry.get("userImage").toString();
		        // The preview address is the file URL with a p=1 query parameter appended.
		        String preview_url = url+"&p=1";
		      //thumbnail array
		        files.add(new Option(name, description, who , 1, highlight, total_news, created, data, is_private, userimage, preview_url));
		        // file_objs list is used for file_click, so object is created with all details
		        file_objs.add(new ObjFile(name, url, id, is_system));	
		    }
		} catch (Exception e) {
			PClog.o("get files error: "+e.getMessage());
		}
		adapter=new GridArrayAdapter(this, R.layout.grid_view, files, appState);
		lv = (GridView)findViewById(R.id.file_list);
		lv.setAdapter(adapter);
		// Resets the scroll baseline to the new adapter's position so the next scroll event
		// compares against the refilled grid.
		myLastVisiblePos = lv.getFirstVisiblePosition();
    }
    
    /**
     * Position comes straight from the grid click and indexes file_objs, which fill builds in the
     * same order as the adapter's rows.
     */
    private void onFileClick(int position){
    	Intent i = new Intent(getApplicationContext(), ViewSingleFile.class);
        Bundle bundle = new Bundle();
        ObjFile file_obj = file_objs.get(position);
        bundle.putString("name", file_obj.name);
        // Every backslash is removed from the URL, so an escaped slash "\/" becomes "/".
        bundle.putString("url", file_obj.url.replace("\\", ""));
        bundle.putInt("id_file", file_obj.id);
        bundle.putBoolean("is_system", file_obj.is_system);
        i.putExtras(bundle);
        startActivity(i);
		finish();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back finishes this activity, and the key is still passed on to the superclass.
		  if (keyCode ==  KeyEvent.KEYCODE_BACK) {
			  finish();
		  }
		  return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Unlike onCreate, this does not write the response to the cache, and an empty response
     * changes nothing on screen and shows no toast.
     */
    public void refresh()
    {
    	// request new data
    	runOnUiThread(new Runnable() {
    		public void run() {
    			getActionBarHelper().setRefreshActionItemState(true);
    		}
    	});
    	new Thread(new Runnable() {
    		public void run() {
    			String path = "file_list_mine.php";
    			jsonArray = appState.httpHelper.requestArray(path, "");
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					if (!jsonArray.isEmpty()) fill(jsonArray);
    					getActionBarHelper().setRefreshActionItemState(false);
    					loading.setVisibility(View.GONE);
    	            }
    	        });
    		}
    	}).start(); 
    }
    
    private void showFindFriendsDialog() {
    	// Shown only when the visit count is exactly 3; the increment afterwards moves it past 3,
    	// so this code does not show the prompt again in the same application state.
    	if (appState.num_visits == 3){
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.whant_friends)
		           .setTitle(R.string.find_friends)
		           .setCancelable(false)
		           .setPositiveButton(R.string.find_them, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Intent i = new Intent(getApplicationContext(), FindFriends.class);
		            	   startActivity(i);
		            	   finish();
		               }
		           })
		           .setNegativeButton(R.string.no_need_friends, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    // Declining only closes the dialog and the user stays on this screen.
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		    appState.num_visits++;
    	}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every handled item except refresh starts another screen and finishes this one; the
	    // return value comes from the superclass in all cases.
	    switch (item.getItemId()) {

	    case R.id.menu_refresh:
	        // Runs the same request as onCreate in the background; the grid is refilled only when
	        // data comes back.
	        refresh();
	        break;
	        
	    case R.id.file_new_file:
	    	Intent i = new Intent(getApplicationContext(), PickFile.class);
            startActivity(i);
    		finish();
    		break;       
    		
	    case R.id.file_new_files:
	    	Intent i1 = new Intent(getApplicationContext(), PickMultiFile.class);
            startActivity(i1);
    		finish();
    		break;
    		
	    case R.id.file_friends:
	    	Intent i2 = new Intent(getApplicationContext(), ViewFriends.class);
            startActivity(i2);
    		finish();
    		break;
    		
	    case R.id.file_info:
	    	Intent i3 = new Intent(getApplicationContext(), Information.class);
            startActivity(i3);
    		finish();
    		break;
    		
	    case R.id.file_settings:
	    	Intent i4 = new Intent(getApplicationContext(), Settings.class);
            startActivity(i4);
    		finish();
    		break;
    		
	    case R.id.file_account:
	    	Intent i5 = new Intent(getApplicationContext(), Account.class);
            startActivity(i5);
    		finish();
    		break;
    		
	    case R.id.file_premium:
	    	Intent i6 = new Intent(getBaseContext(), ProductsList.class);
            startActivity(i6);
    		finish();
    		break;
    		
	    default:
	        break;
	    }

        return super.onOptionsItemSelected(item);
	}

}
