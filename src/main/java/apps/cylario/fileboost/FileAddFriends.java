/*
 * Lets the user pick friends to share one file with, then sends the picks to the server. onCreate
 * shows any friend list saved in preferences at once and always asks the server for a fresh copy;
 * retrieveFriends rebuilds the grid from that reply and saves it. fill builds the grid and three
 * lists that share one order, and onFileClick turns a tapped position into a friend id in
 * send_ids. The Add button posts send_ids on a worker thread and on success opens ViewFiles and
 * finishes. Back, by key or menu, also returns to ViewFiles.
 */
package apps.cylario.fileboost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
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

public class FileAddFriends extends ActionBarActivity{
	/**
	 * The file id comes from the starting intent and is sent with the share request.
	 */
	int id_file;
	SharedPreferences pref;
	/**
	 * Friend ids picked so far, without duplicates, in tap order.
	 */
	ArrayList<String> send_ids;
	MyApp appState;
	JSONArray jsonArray;
	LinearLayout loading;
	GridView lv;
	private GridArrayAdapter adapter;
	ArrayList<Option> option_list;
	List<String> user_ids;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.file_add_friends);
		this.setTitle("Add Fellows");
		
		appState = ((MyApp)getApplicationContext());
		
		loading= (LinearLayout)findViewById(R.id.loading_screen);
		
		send_ids=new ArrayList<String>();
		
		// The starting intent must carry extras; a missing id_file key reads as 0.
		id_file = getIntent().getExtras().getInt("id_file");
		
		pref = getSharedPreferences("global_lists", MODE_PRIVATE);
		
		String savedFriends = pref.getString("friend_list", "");
		
		// A saved list fills the grid straight away; with none, the spinner and loading overlay
		// stay until retrieveFriends ends.
		if(savedFriends!=""){
			jsonArray = HttpHelper.parseArray(savedFriends);
			fill(jsonArray);
		}
		else{
			this.getActionBarHelper().setRefreshActionItemState(true);
			loading.setVisibility(View.VISIBLE);	
		}
		
		// The refresh runs whether or not a saved list was shown, so the grid is rebuilt from the
		// server's reply.
		new Thread(new Runnable(){public void run(){retrieveFriends();}}).start();

		Button share=(Button) findViewById(R.id.add);
		share.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// With no friend picked, only a message is shown and nothing is sent.
				if(send_ids.size()==0){
					Toast.makeText(getBaseContext(), R.string.create_group_few_fellows, Toast.LENGTH_LONG).show();
				}
				else{
					loading.setVisibility(View.VISIBLE);
					new Thread(new Runnable(){
						public void run(){
							
							String path = "file_add_friends.php";
					        // Ids are joined with a comma after each one: file 7 with picks 4 and
					        // 9 sends "file=7&friends=4,9,".
					        String data="file=" + id_file + "&friends=";
							for (String id : send_ids)
					            data += id + ",";
							JSONObject jsonDades = appState.httpHelper.request(path, data);
							
							// An empty reply matches no branch; the loading overlay is hidden below
							// whatever the reply.
							if (!jsonDades.isEmpty()){
			            		String result_string= jsonDades.get("result").toString();
								int result = Integer.parseInt(result_string);
			            		// Any result below 1 counts as success; "13" shows the timeout
			            		// message and any other value shows the connection error.
			            		if (result<1){
			            			// sharing ok
			            			Intent i=new Intent(getApplicationContext(), ViewFiles.class);		
				    				startActivity(i);
				    				finish();
			            		}
			            		else if (result_string.equals("13")){
				                	runOnUiThread(new Runnable(){public void run(){Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();}});
				                }
			            		else{
			            			// Sharing failed
				                	runOnUiThread(new Runnable(){public void run(){getActionBarHelper().setRefreshActionItemState(false);
				                	loading.setVisibility(View.GONE);
				                	Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_SHORT).show();}});
				                }
						    }
							runOnUiThread(new Runnable(){public void run(){loading.setVisibility(View.GONE);}});
						}
					}).start();
				}
			}
		});
		
		appState.tracker.trackPageView("/FileAddFriends("+id_file+")");
		appState.tracker.dispatch();
	}
	
	/**
	 * The request runs on its own thread; the grid, spinner and overlay are only touched inside
	 * runOnUiThread.
	 */
	public void retrieveFriends(){
		new Thread(new Runnable() {
			public void run() {
				String path = "get_friends.php";
				jsonArray = appState.httpHelper.requestArray(path, "");
				runOnUiThread(new Runnable(){
					public void run(){
						if(!jsonArray.isEmpty()){
							fill(jsonArray);
						}
						else{
							Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();
						}
						getActionBarHelper().setRefreshActionItemState(false);
						loading.setVisibility(View.GONE);
					}
				});
				
				// An empty reply (also what a failed request gives) keeps the saved list.
				if(!jsonArray.isEmpty()){
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("friend_list", jsonArray.toJSONString());
					pref_edit.commit();
				}
			}
		}).start();
	}
	
	private void fill(JSONArray serverFiles){
		// files and option_list hold the same Option objects, and user_ids is appended in the same
		// order (before them, so an entry without an id is in none), so one grid position indexes
		// all three.
		List<Option> files = new ArrayList<Option>();
		user_ids = new ArrayList<String>();
		option_list=new ArrayList<Option>();
		
		try{
			Iterator<JSONObject> it = serverFiles.iterator();
			while (it.hasNext()) {
				JSONObject jsonObject=it.next();
				
				// Only name and image are filled; the other Option fields are empty, zero or
				// false.
				Option oaux=new Option(jsonObject.get("name").toString(),"","",0,false, 0, "","",false, "", jsonObject.get("image").toString());
				user_ids.add(jsonObject.get("id").toString());
				files.add(oaux);
				option_list.add(oaux);
			}
		}
		catch (Exception any){}
		
		adapter = new GridArrayAdapter(getBaseContext(), R.layout.grid_view, files, appState);
		
		lv = (GridView)findViewById(R.id.friend_list);
		lv.setAdapter(adapter);
		// The given empty view is shown when the list has no entries.
		lv.setEmptyView(appState.emptyListText(R.string.no_friends));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int pos, long id) {
				onFileClick(pos, v);
			}
		});
	}
	
	private void onFileClick(final int position, final View v) {
		setProgressBarIndeterminateVisibility(true);
		
		// The position indexes user_ids in the order that fill built it. A second tap on the same
		// tile adds nothing.
		String id_user=user_ids.get(position);
		if(!send_ids.contains(id_user)) send_ids.add(id_user);
		
		option_list.get(position).setViewSelected();
		v.findViewById(R.id.ImageView_back).setBackgroundColor(getResources().getColor(R.color.selected)); 
		((ImageView) v.findViewById(R.id.ImageView_back)).setImageBitmap(null);
		// The tile is marked selected both on its Option and on the shown view.
		v.setClickable(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens ViewFiles and finishes this screen, then still passes the key on to the
		// superclass.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			Intent i=new Intent(this, ViewFiles.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		// The menu's back item does the same as the back key.
		case R.id.empty_back:
			i=new Intent(this,ViewFiles.class);
			startActivity(i);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}	

}
