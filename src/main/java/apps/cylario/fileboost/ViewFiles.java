/*
 * Shows the server's file list as a grid, first from a JSON copy cached in SharedPreferences and
 * then from a fresh request made on a background thread. onCreate draws the cached list and starts
 * the request. The worker hands the reply to fill on the UI thread and stores a non-empty reply
 * back as the cache, while refresh repeats the request without writing the cache. fill rebuilds
 * two parallel lists, files for the adapter and file_objs for clicks, and onFileClick indexes
 * file_objs by grid position. Most navigation starts another screen and finishes this one.
 */
package apps.cylario.fileboost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class ViewFiles extends ActionBarActivity {

	/**
	 * Holds the last parsed list. It is written by the cache read and by each background request,
	 * then read on the UI thread by fill.
	 */
	JSONArray jsonArray;
	GridView lv;
	private GridArrayAdapter adapter;
	MyApp appState;
	/**
	 * Parallel to files: entry n of each comes from the same JSON object, so one grid position
	 * indexes both.
	 */
	List<ObjFile> file_objs;
	String urlExtras="";	
	LinearLayout loading;
	Button shareButton;
	/**
	 * The first visible position seen by the previous scroll callback, used to tell the scroll
	 * direction. Until fill resets it, the starting 100 makes a first callback at any smaller
	 * position show the share button.
	 */
	int myLastVisiblePos=100;
	List<Option> files;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.files, menu);
	    return super.onCreateOptionsMenu(menu);
	}	
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_files);	
		appState = ((MyApp)getApplicationContext());
		loading = (LinearLayout)findViewById(R.id.loading_screen);
		
		ChangeLog cl = new ChangeLog(this);	    	    
		// On a first run only the change log is shown, and the timed prompt is not scheduled in
		// that case.
		if (cl.firstRun()) cl.getLogDialog().show();	

		else{
			final Handler h = new Handler();
			// The 2000 ms delay lets the activity finish coming up before showFindFriendsDialog()
			// builds an AlertDialog on it, unless the user has left it by then.
			h.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{		
					if (!isFinishing()) showFindFriendsDialog();
				}
			}, 2000);	
		}		
		
		// The file_list key of global_lists holds the cached reply as a JSON string. The empty
		// default means nothing is cached yet, so the loading panel stays up until the request
		// returns.
		final SharedPreferences pref = getSharedPreferences("global_lists", MODE_PRIVATE);
		String savedFiles = pref.getString("file_list", "");
		if (savedFiles != "")
		{
			jsonArray = HttpHelper.parseArray(savedFiles);
			fill(jsonArray);
		}
		else
			loading.setVisibility(View.VISIBLE);
		
		// The refresh indicator keeps spinning until the background request's UI-thread callback
		// turns it off.
		getActionBarHelper().setRefreshActionItemState(true);
		
		shareButton  = (Button)findViewById(R.id.buton_send);			
		shareButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(getApplicationContext(), PickFile.class);	  
				startActivity(i);
				finish();

			}
		});	
		
		lv = (GridView) findViewById(R.id.file_list);	
		lv.setEmptyView(appState.emptyListText(R.string.no_files));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) 
			{
				onFileClick(pos);								
			}
		});	
		

		// Hide the share button while scrolling down, show it again when scrolling up
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		    {
				int currentFirstVisPos = view.getFirstVisiblePosition();
				// Moving the first visible row down hides the share button, moving it up shows it,
				// and an unchanged position leaves it as it is. For example, going from 4 to 6
				// hides it and going from 6 to 5 shows it.
				if (currentFirstVisPos > myLastVisiblePos) 
				{
					shareButton.setVisibility(View.GONE);
				}
				if (currentFirstVisPos < myLastVisiblePos) 
				{
					shareButton.setVisibility(View.VISIBLE);
				}
				myLastVisiblePos = currentFirstVisPos;
		    }
		});
		
		new Thread(new Runnable() {
			public void run() 
			{		
				// The sort order from settings is sent as the o parameter, with "rel" when it is
				// unset, which gives "&o=rel".
				final String path="file_list.php"; 	
				SharedPreferences app_preferences = getSharedPreferences("settings", MODE_PRIVATE);
				String order = app_preferences.getString("list_order", "rel");
				final String params = "&o="+order;

				jsonArray = appState.httpHelper.requestArray(path, params);				
				
				// Views may only be touched on the UI thread, so filling the grid and hiding the
				// loading panel are posted there.
				runOnUiThread(new Runnable() 
				{
					@SuppressLint("NewApi")
					public void run() {
						// An empty reply leaves whatever the grid already shows, cached or blank,
						// and only adds the no-connection toast.
						if (!jsonArray.isEmpty())
							fill(jsonArray);
						else
							Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
						getActionBarHelper().setRefreshActionItemState(false);
						loading.setVisibility(View.GONE);	
					}
				});	

				// An empty reply (also what a failed request gives) keeps the cached list.
				if (!jsonArray.isEmpty()) {
					// commit writes synchronously, which here blocks only the worker thread and
					// not the UI.
					SharedPreferences.Editor pref_edit = pref.edit();
					pref_edit.putString("file_list", jsonArray.toJSONString());
					pref_edit.commit();
				}
				
			}
		}).start();

		
		Button personal_files = (Button) findViewById(R.id.my_files);
	    Button all_files = (Button) findViewById(R.id.all_files);

	    personal_files.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
	     		Intent i = new Intent(getBaseContext(), ViewMyFiles.class);	    	
	    		startActivity(i);
	    		finish();
	         }
	       });	    
			// This screen is the all-files tab, so its button is drawn focused and the
			// personal-files button plain.
			all_files.setBackgroundResource(R.drawable.button_th_focus);
			personal_files.setBackgroundResource(R.drawable.button_th);

			
		// Copies the user's ids into static fields of GCMFileboostIntentService before
		// startC2DMReceiver is called.
		GCMFileboostIntentService.USER_ID = appState.USER_ID;
		GCMFileboostIntentService.USER_UID = appState.USER_UID;		
		appState.uplayHelper.startC2DMReceiver(getBaseContext());
		appState.tracker.trackPageView("/ViewFiles");
		appState.tracker.dispatch();
	
		FileExtension.resetDashExtensionData(this);
		
	    
	}
	
	@SuppressLint("NewApi")
	private void fill(JSONArray serverFiles)
	{
		
		this.setTitle("");
		// Both lists are replaced rather than appended to, so each call starts from an empty grid.
		files =  new ArrayList<Option>();		
		file_objs = new ArrayList<ObjFile>();
		// A missing key or an unparsable number throws out of the loop. The entries read before it
		// stay in both lists and are still shown.
		try
		{
			Iterator <JSONObject>it = serverFiles.iterator();	
			while (it.hasNext())
			{
				JSONObject entry = it.next();
				// total_news is the news count when positive, otherwise -1 for a highlighted
				// entry, otherwise 0. For example, news 3 with highlight gives 3, and news 0 with
				// highlight gives -1.
				int total_news=0;
				int news = Integer.parseInt(entry.get("news").toString());
				boolean highlight = Boolean.parseBoolean(entry.get("highlight").toString());
				if (highlight)
					total_news=-1;
				if (news>0)
					total_news=news;
				String name = entry.get("name").toString();
				int id = Integer.parseInt(entry.get("id").toString());
				String url = entry.get("url").toString();
				boolean is_private = Boolean.parseBoolean(entry.get("is_private").toString());
				boolean is_system = Boolean.parseBoolean(entry.get("is_system").toString());
				String data = entry.get("description").toString();
				String created;
				String when;
				// A non-empty data_big is shown as given. Otherwise data is parsed as a long and
				// formatted by SupportFB.formatTime.
				if (!entry.get("data_big").toString().equals(""))
				{
					created = entry.get("user").toString();
					when = entry.get("data_big").toString();
				}
				else
				{
					created = entry.get("user").toString();
					when = SupportFB.formatTime(Long.parseLong(entry.get("data").toString()));
				}
				String path="";
				String uploader = entry.get("userImage").toString();
			
				// The preview URL is the file URL with "&p=1" appended.
				String preview_url = url+"&p=1";
				files.add( new Option(name, data, path, 1, highlight, total_news, created, when, is_private, uploader, preview_url));
				file_objs.add( new ObjFile(name, url, id, is_system));
			}
		}
		catch (Exception e)
		{
			PClog.o("1. get files error: "+e.getMessage());
		};		
		                                
		adapter = new GridArrayAdapter(this, R.layout.grid_view, files, appState);
		lv = (GridView) findViewById(R.id.file_list);
		lv.setAdapter(adapter);
		
		// Takes the new adapter's first visible row as the baseline for the next scroll
		// comparison.
		myLastVisiblePos  = lv.getFirstVisiblePosition();
	}
	
	private void onFileClick(int position)
	{		
		Intent i = new Intent(getApplicationContext(), ViewSingleFile.class);	  		
		Bundle bundle = new Bundle();
		// position indexes file_objs, which fill built in the same order as the adapter's rows.
		bundle.putInt("id_file", file_objs.get(position).id);
		i.putExtras(bundle);
		startActivity(i);
		finish();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}	
		
	/**
	 * Like onCreate, this requests the list in the order chosen in settings; unlike it, it shows
	 * no toast on an empty reply and does not write the cache.
	 */
	public void refresh()
	{
		// runOnUiThread runs this at once when already on the UI thread and posts it otherwise, so
		// refresh can be called from either.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{	
				getActionBarHelper().setRefreshActionItemState(true);
			} 
		});	
		new Thread(new Runnable() 
		{
		public void run() { 
			final String path="file_list.php"; 	
			String order = getSharedPreferences("settings", MODE_PRIVATE).getString("list_order", "rel");
			jsonArray = appState.httpHelper.requestArray(path, "&o="+order);
			
			runOnUiThread(new Runnable() 
			{
				@SuppressLint("NewApi")
				public void run() {
					// An empty reply leaves the grid unchanged, but the indicator and the loading
					// panel below are cleared either way.
					if (!jsonArray.isEmpty())
						fill(jsonArray);
					getActionBarHelper().setRefreshActionItemState(false);
					loading.setVisibility(View.GONE);	
				}
			});	
		}
		}).start();		
	}
	
	/**
	 * Holds the per-row data a click needs that the grid's Option does not carry. Only id is read
	 * in this class.
	 */
	public class ObjFile
	{
		public String name;
		public String url;
		public int id;
		public boolean is_system;
		public ObjFile(String name, String url, int id, boolean is_system)
		{
			this.name=name;
			this.url=url;
			this.id=id;
			this.is_system=is_system;
		}
	}
	
	private void showFindFriendsDialog()
	{
		// Exactly the third visit shows the find-friends prompt. Otherwise, when PAY_VERSION is 0,
		// any visit count divisible by 9 shows the pro prompt, for example 9 or 18.
		if (appState.num_visits==3)
		{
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
					dialog.cancel();				
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Raising the count after showing the prompt means a repeat call in this run no longer
			// matches 3.
			appState.num_visits++;

		}
		
		else if (appState.num_visits%9==0 && appState.PAY_VERSION==0)		
		{		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.check_pro_version);
	
			builder.setCancelable(false)
			.setPositiveButton(R.string.yes_buy_pro, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					Intent i = new Intent(getApplicationContext(), ProductsList.class);	    	
					startActivity(i);
					finish();					
				}
			})
			.setNegativeButton(R.string.no_buy_pro, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();				
				}
			});
			AlertDialog alert = builder.create();
			if (alert != null)
			{
				alert.show();
				appState.num_visits++;
			}

		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Each navigation item starts its screen and finishes this one, while refresh keeps it
		// open. Every case then reaches the superclass call.
		switch (item.getItemId()) 
		{     
	    case R.id.menu_refresh:
	    	refresh();
		    break;
	    case R.id.file_friends:
	    	Intent i = new Intent(getBaseContext(), ViewFriends.class);
	    	startActivity(i);	   
	    	finish();
	        break;	
	    case R.id.file_new_file:
	    	Intent i2 = new Intent(getBaseContext(), PickFile.class);
	    	startActivity(i2);	   
	    	finish();
	        break;
	    case R.id.file_new_files:
	    	Intent j = new Intent(getBaseContext(), PickMultiFile.class);
	    	startActivity(j);	   
	    	finish();
	        break;	        
	    case R.id.file_settings:
	    	Intent s = new Intent(getBaseContext(), Settings.class);
	    	startActivity(s);	   
	    	finish();
	        break;
	    case R.id.file_account:
		    Intent s2 = new Intent(getBaseContext(), Account.class);
		    startActivity(s2);	   
		    finish();
	        break;	  
	    case R.id.file_info:
		    Intent s3 = new Intent(getBaseContext(), Information.class);
		    startActivity(s3);	   
		    finish();
	        break;
	    case R.id.file_premium:
		    Intent s4 = new Intent(getBaseContext(), ProductsList.class);
		    startActivity(s4);	   
		    finish();
	        break;	        	        
	    default:
	        break;
	    }      
		return super.onOptionsItemSelected(item);
	}

}
