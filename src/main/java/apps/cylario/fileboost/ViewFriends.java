/*
 * Shows two grids, friends and groups, and a pair of tab buttons keeps one of them visible. Each
 * grid is drawn first from JSON cached in SharedPreferences. One background thread then requests
 * friends and then groups, and each reply is applied on the UI thread, where a non-empty reply is
 * drawn and cached. The shared flag oneRetrieveEnded counts the two replies so the loading state
 * ends only after the second. The fill methods rebuild id and name lists in grid order, which the
 * click handlers index by position before opening a detail screen and finishing.
 */
package apps.cylario.fileboost;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ViewFriends extends ActionBarActivity {

	/**
	 * jsonArray receives the friends reply and jsonArray2 the groups reply, so each UI callback
	 * reads its own array.
	 */
	JSONArray jsonArray, jsonArray2;
	GridView lv_friends, lv_groups;
	private GridArrayAdapter adapter;
	/**
	 * Each pair is kept parallel to its grid, so one position gives both the id and the name.
	 */
	List<String> user_ids, user_names;
	List<String> group_ids, group_names;
	/**
	 * Maps a user name to an image URL. With duplicate names the later entry's image wins.
	 */
	Hashtable<String,String> user_images;
	MyApp appState;
	ArrayList<String> send_ids;
	/**
	 * False until the first of the two replies is handled. The second reply sees true, ends the
	 * loading state and clears the flag for the next refresh.
	 */
	private boolean oneRetrieveEnded=false;
	// Set while the groups tab is selected, so that refills keep its grid the one shown.
	private boolean groupsTab=false;
	LinearLayout loading;
	SharedPreferences pref;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.friends, menu);
		return super.onCreateOptionsMenu(menu);
	}	

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_friends);
		this.setTitle("");
		
		loading = (LinearLayout)findViewById(R.id.loading_screen);
		appState = ((MyApp)getApplicationContext());		

		send_ids  = new ArrayList<String>();
		lv_friends = (GridView) findViewById(R.id.friend_list);
		lv_groups = (GridView) findViewById(R.id.group_list);

		lv_friends.setEmptyView(appState.emptyListText(R.string.no_friends));
		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) 
			{
				onFriendClick(pos, v);
			}
		});	
		
		lv_groups.setEmptyView(appState.emptyListText(R.string.no_groups));
		lv_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) 
			{
				onGroupClick(pos, v);
			}
		});				
		
		// Friends is the default tab, so the groups grid starts hidden.
		lv_groups.setVisibility(View.GONE);
		
		pref = getSharedPreferences("global_lists", MODE_PRIVATE);
		String savedFriends = pref.getString("friend_list", "");
		// Cached groups are read only when cached friends exist. With no friends cache, the
		// loading panel stays up until a reply arrives.
		if (savedFriends != "")
		{
			jsonArray = HttpHelper.parseArray(savedFriends);
			fillFriends(jsonArray);
			
			String savedGroups = pref.getString("group_list", "");
			if (savedGroups != "")
			{
				jsonArray = HttpHelper.parseArray(savedGroups);
				fillGroups(jsonArray);
			}
		}
		else
			loading.setVisibility(View.VISIBLE);
		
		getActionBarHelper().setRefreshActionItemState(true);		

		// Both requests run one after the other on a single worker thread, friends first. Each
		// posts its own UI callback.
		new Thread(new Runnable() {
			public void run() {
				
				retrieveFriends();
				retrieveGroups();
				
			}
		}).start();		
		
		final Button friends  = (Button)findViewById(R.id.friends);
		final Button groups  = (Button)findViewById(R.id.groups);
		
		friends.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				groupsTab = false;
				lv_friends.setVisibility(View.VISIBLE);
				lv_groups.setVisibility(View.GONE);
				friends.setBackgroundResource(R.drawable.button_th_focus);
				groups.setBackgroundResource(R.drawable.button_th);
			}
		});	
		
		groups.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				groupsTab = true;
				lv_groups.setVisibility(View.VISIBLE);
				lv_friends.setVisibility(View.GONE);
				groups.setBackgroundResource(R.drawable.button_th_focus);
				friends.setBackgroundResource(R.drawable.button_th);
			}
		});	

		appState.tracker.trackPageView("/ViewFriends");
		appState.tracker.dispatch();
		
		
	}
	
	public void retrieveFriends()
	{
		final String path="get_friends.php";
		// The request blocks the calling thread, which is why this method is only called from
		// worker threads here.
		jsonArray = appState.httpHelper.requestArray(path, "");
		
		runOnUiThread(new Runnable() 
		{				
			public void run() 
			{				
				if (!jsonArray.isEmpty())
					fillFriends(jsonArray);
				// Loading ends once both friends and groups have been retrieved
				if (oneRetrieveEnded)
				{
					loading.setVisibility(View.GONE);		
					getActionBarHelper().setRefreshActionItemState(false);
					oneRetrieveEnded=false;
				}
				else
					oneRetrieveEnded=true;
				
				// An empty reply (also what a failed request gives) keeps the cached list.
				if (!jsonArray.isEmpty())
				{
					// Runs inside the UI callback, so the cache write happens after the grid has
					// been refilled.
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("friend_list", jsonArray.toJSONString());
					pref_edit.commit();
				}
				
			}
		});
	}
	
	public void retrieveGroups()
	{
		final String path="get_groups.php"; 			
		jsonArray2 = appState.httpHelper.requestArray(path, "");
		
		runOnUiThread(new Runnable() 
		{
			public void run() {
				if (!jsonArray2.isEmpty())
					fillGroups(jsonArray2);
				// This is the same handshake as in retrieveFriends. Both callbacks run on the UI
				// thread, so whichever comes second ends the loading state.
				if (oneRetrieveEnded)
				{
					loading.setVisibility(View.GONE);		
					getActionBarHelper().setRefreshActionItemState(false);
					oneRetrieveEnded=false;
				}
				else
					oneRetrieveEnded=true;	
				
				// As with friends, an empty reply leaves the cached groups as they were.
				if (!jsonArray2.isEmpty())
				{
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("group_list", jsonArray2.toJSONString());
					pref_edit.commit();
				}
				
			}
		});
	}	
	
	
	private void fillFriends(JSONArray serverFiles)
	{
		List<Option> files =  new ArrayList<Option>();			
		user_ids =  new ArrayList<String>();
		user_names = new ArrayList<String>();	
		// All three are replaced on each fill so they match the new adapter.
		user_images = new Hashtable<String,String>();
		try
		{
			Iterator <JSONObject>it = serverFiles.iterator();

			while (it.hasNext())
			{
				JSONObject entry = it.next();

				String name = entry.get("name").toString();
				boolean highlight = Boolean.parseBoolean(entry.get("highlight").toString());


				// user_ids and user_names are filled in grid order, so onFriendClick can index
				// them by position. The id is read first, so an entry without one is in none of the lists.
				user_ids.add(entry.get("id").toString());
				// A friend's row carries only the name, the highlight flag and the image URL, and
				// the same URL is stored in user_images under the name.
				files.add( new Option(name, "", "", 0, highlight, 0, "", "", false, "", entry.get("image").toString()));
				user_images.put(name, entry.get("image").toString());
				user_names.add(name);
			}
		}
		catch (Exception e){};		
		
		// A new adapter replaces the old one. The visibility check after it keeps the friends grid
		// hidden while the groups tab is selected.
		adapter = new GridArrayAdapter(this, R.layout.grid_view, files, appState);
		lv_friends.setAdapter(adapter);	
		if (groupsTab) lv_friends.setVisibility(View.GONE);

	}	
	
	private void fillGroups(JSONArray serverFiles)
	{
		List<Option> files =  new ArrayList<Option>();			
		group_ids =  new ArrayList<String>();
		group_names = new ArrayList<String>();		
		try
		{
			Iterator <JSONObject>it = serverFiles.iterator();

			while (it.hasNext())
			{
				JSONObject entry = it.next();

				String name = entry.get("name").toString();
				// The subtitle is the member count followed by " members", so "4" gives "4
				// members".
				String members = entry.get("members").toString()+" members";

				// Name, members and id are all read before any list grows, so a bad entry adds to
				// none of the lists and they stay aligned.
				group_ids.add(entry.get("id").toString());
				files.add( new Option(name, members, "", 2));
				group_names.add(name);
			}
		}
		catch (Exception e){};				
		
		adapter = new GridArrayAdapter(this, R.layout.grid_view, files, appState);
		lv_groups.setAdapter(adapter);
		// This keeps the groups grid hidden after a refill while the friends tab is selected.
		if (!groupsTab) lv_groups.setVisibility(View.GONE);

	}	
	
		
	private void onFriendClick(int position, View v)
	{
		getActionBarHelper().setRefreshActionItemState(true);

		// position indexes user_ids and user_names together. The image is looked up by name, so
		// with duplicate names it may come from another row.
		String id_user = user_ids.get(position);
		String name_user = user_names.get(position);		
		String imageUrl = user_images.get(name_user);
		Intent i = new Intent(getApplicationContext(), ViewSingleFriend.class);	  		
		Bundle bundle = new Bundle();
		bundle.putString("id", id_user);
		bundle.putString("name", name_user);
		bundle.putString("imageUrl", imageUrl);
		i.putExtras(bundle);
		startActivity(i);		
		finish();		

	}
	
	private void onGroupClick(int position, View v)
	{
		getActionBarHelper().setRefreshActionItemState(true);

		// position indexes group_ids and group_names, which fillGroups built in grid order.
		String id_group = group_ids.get(position);
		String name_group = group_names.get(position);		

		Intent i = new Intent(getApplicationContext(), ViewSingleGroup.class);	  		
		Bundle bundle = new Bundle();
		bundle.putString("id", id_group);
		bundle.putString("name", name_group);
		i.putExtras(bundle);
		startActivity(i);		
		finish();		

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		// Back starts ViewFiles again, because ViewFiles finished itself when it
		// opened this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent i = new Intent(this, ViewFiles.class);		
			startActivity(i);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{      
	    // The home item returns to ViewFiles the same way Back does.
	    case android.R.id.home:
	    	Intent i = new Intent(this, ViewFiles.class);
	    	startActivity(i);	    	
	    	finish();
	        break;
	    case R.id.menu_refresh:
			// Turned on before the thread starts. The second of the two reply callbacks turns it
			// off.
			getActionBarHelper().setRefreshActionItemState(true);	    	
			// Off the UI thread, as in onCreate.
			new Thread(new Runnable() {
				public void run() {
					retrieveFriends();
					retrieveGroups();
				}
			}).start();
	    	break;  
	    case R.id.file_info:
	    	Intent i2 = new Intent(getApplicationContext(), Information.class);	  		
	    	startActivity(i2);		
    		finish();		
            break;    	    
	    case R.id.friends_add_friends:
	    	Intent i3 = new Intent(getApplicationContext(), FindFriends.class);	  		
	    	startActivity(i3);		
    		finish();		
            break;      
	    default:
	        break;
	    }      
		return super.onOptionsItemSelected(item);
	}

}
