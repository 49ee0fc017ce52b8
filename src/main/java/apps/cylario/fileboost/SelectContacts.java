package apps.cylario.fileboost;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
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

/**
 * Screen for choosing the friends and groups a file is shared with, then uploading it with
 * UploaderThread. The screen-dim wake lock taken in onCreate is released by the complete,
 * cancel and error messages, or when the screen is destroyed. Screen rotation is locked for the
 * life of the activity.
 */
public class SelectContacts extends ActionBarActivity
{
	GridView lv_fellows;
	GridView lv_group;
	JSONArray jsonArray;
	JSONArray jsonArray2;
	ArrayList<String> send_ids;
	ArrayList<String> group_send_ids;

	private ProgressDialog progressDialog;
	private UploaderThread uploaderThread;
	
	SelectContacts thisActivity;
	PowerManager.WakeLock wl;
	public boolean downloadStarted = false;
	
	String file_path = "";
	String file_comment = "";
	boolean file_private = false;
	
	String urlExtras = "";
	String SEND_FILE_ID = "";
	
	MyApp appState;
	LinearLayout loading;
	
    /**
     * Message code to inform us that the upload has started
     */
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;

    /**
     * Message code to inform us that the upload is complete
     */
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;

    /**
     * Message code to update user on a specific progress.
     */
    public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;

    /**
     * Message code to indicate that the upload was canceled
     */
    public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;

    /**
     * Message code to indicate that connecting for the upload is starting
     */
    public static final int MESSAGE_CONNECTING_STARTED = 1004;

    /**
     * Message code to indicate that the upload encountered an error
     */
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;

    //Handler that responds to messages sent by the uploader thread.
    //It coordinates the progress dialog and the loading screen.
    public Handler activityHandler = new Handler() {
        // Runs on the main thread, because the handler is created while the activity is built.
        // Messages come from UploaderThread and are told apart by the MESSAGE_* codes above.
        @Override
        public void handleMessage(Message msg) {
            String errorMessage = null;
            switch (msg.what) {
            case MESSAGE_CONNECTING_STARTED:
                //Connecting. Open up a progress dialog (indefinite) to let the
                //user know we are preparing to upload any media.
                if (msg.obj != null && msg.obj instanceof String) {
                    String url = (String) msg.obj;
                    //Cut it short. It can get long...
                    if (url.length() > 16) {
                        String tUrl = url.substring(0, 15);
                        tUrl += "...";
                        url = tUrl;
                    }
                    String pdTitle = "Uploading";
                    String pdMsg = "Uploading...";

                    // Dismiss the old dialog before the field is overwritten, or it would stay on
                    // screen with no reference left to close it.
                    dismissCurrentProgressDialog();
                    //Create a progress dialog for the user...
                    progressDialog = new ProgressDialog(thisActivity);
                    progressDialog.setTitle(pdTitle);
                    progressDialog.setMessage(pdMsg);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    //Point the cancel message at ourselves so that a cancel
                    //is reported back to this handler.
                    Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
                    progressDialog.setCancelMessage(newMsg);
                    
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						// This listener replaces the cancel message, so it sends it itself.
    						newMsg.sendToTarget();
    						thisActivity.runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
       //return loading screen
    	                           getActionBarHelper().setRefreshActionItemState(false);
    	                           loading.setVisibility(View.GONE);
    	                        }
    						});
    						
    					}
    				});
                    
                    loading.setVisibility(View.VISIBLE);
                    progressDialog.show();
                }
                break;
            case MESSAGE_DOWNLOAD_STARTED:
                //Upload started. Dismiss the connecting dialog and
                //create a progress dialog with a real value for maximum.
                if (msg.obj != null && msg.obj instanceof String) {
                    // arg1 is the total the bar counts up to. MESSAGE_UPDATE_PROGRESS_BAR later
                    // sends its arg1 in the same units, e.g. max 2048 and progress 1024 shows
                    // half.
                    int maxValue = msg.arg1;
                    String fileName = (String) msg.obj;
                    String pdTitle = thisActivity.getString(R.string.progress_dialog_title_uploading);
                    String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_uploading);

                    pdMsg += " " + fileName;
                    dismissCurrentProgressDialog();
                    //Create a progress dialog for the user...
                    progressDialog = new ProgressDialog(thisActivity);
                    progressDialog.setTitle(pdTitle);
                    progressDialog.setMessage(pdMsg);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setMax(maxValue);
                    //Point the cancel message at ourselves so that a cancel
                    //is reported back to this handler.
                    Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
                    progressDialog.setCancelMessage(newMsg);
                    progressDialog.setCancelable(true);
                    
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						// This listener replaces the cancel message, so it sends it itself.
    						newMsg.sendToTarget();
    						thisActivity.runOnUiThread(new Runnable() {
        						@Override
        						public void run() {
       //return loading screen
    	                           getActionBarHelper().setRefreshActionItemState(false);
    	                           loading.setVisibility(View.GONE);
    	                        }
    						});
    						
    					}
    				});
                    
                    
                    progressDialog.show();
                }
                break;
            case MESSAGE_UPDATE_PROGRESS_BAR:
                //Update the progress bar if the progress dialog is active.
                //The arg1 int will specify what the current value should be (i.e. how much have we
                //uploaded). Note that the max value was specified when we created the progress dialog
                //and we don't have to worry about it here.
                if (progressDialog != null) {
                    int currentProgress = msg.arg1;
                    progressDialog.setProgress(currentProgress);
                }
                break;
            case MESSAGE_DOWNLOAD_COMPLETE:
                //Upload complete!
                //1. Dismiss the progress dialog.
                //2. Hide the loading screen
                dismissCurrentProgressDialog();
                loading.setVisibility(View.GONE);
                //3. Display message telling the user that the upload is complete
                displayMessage(getString(R.string.user_message_upload_complete));
               //4. Finish the upload and move on to the end-of-upload screen.
                Intent i = new Intent(getApplicationContext(), EndUpload.class);
    			startActivity(i);
                finish();
    			wl.release();
                break;
            case MESSAGE_DOWNLOAD_CANCELED:
                Log.d("HttpMultipartClient", "MESSAGE_DOWNLOAD_CANCELED");
               // runOnUiThread runs this at once, since the handler is already on the UI thread.
               thisActivity.runOnUiThread(new Runnable() {
					public void run() {
                      getActionBarHelper().setRefreshActionItemState(false);
                      loading.setVisibility(View.GONE);
					}
				});
                
			   wl.release();
                break;
            case MESSAGE_ENCOUNTERED_ERROR:
            {
                Log.d("HttpMultipartClient", "MESSAGE_ENCOUNTERED_ERROR");
                // The error text is shown only when obj is a String. The loading screen and wake
                // lock are handled either way.
                if (msg.obj != null && msg.obj instanceof String) {
                    errorMessage = (String) msg.obj;
                    dismissCurrentProgressDialog();
                    displayMessage(errorMessage);
                }
               
               thisActivity.runOnUiThread(new Runnable() {
                	public void run() {
                      getActionBarHelper().setRefreshActionItemState(false);
                      loading.setVisibility(View.GONE);
                   }
                });
                
			   wl.release();
                break;
            }
            default:
                //Nothing to do
            	Log.d("HttpMultipartClient", "AAAAAAAAAAAAAAAA-> merda code");
                break;
            }

        }
    };


	private GridArrayAdapter adapter;
    SharedPreferences pref;
    private boolean oneRetrieveEnded = false;
    // Set while the groups tab is selected, so that refills keep its grid the one shown.
    private boolean groupsTab = false;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.upload_end, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contacts);
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while the user picks contacts and the upload runs.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// Not counted, so the release in onDestroy after a message's release does nothing.
		wl.setReferenceCounted(false);
		wl.acquire();
		// Rotating would recreate the activity and lose the handler, dialog and thread references
		// while an upload runs.
		mLockScreenRotation();
		
		appState = (MyApp) getApplicationContext();
		loading = (LinearLayout)findViewById(R.id.loading_screen);
		send_ids = new ArrayList<String>();
		group_send_ids = new ArrayList<String>();
		lv_fellows = (GridView) findViewById(R.id.friend_list);
		lv_group = (GridView) findViewById(R.id.group_list);
		

		
		// The starting intent must carry extras holding "file", "comment" and "is_private".
		Bundle bundle = getIntent().getExtras();
		file_path = bundle.getString("file");
		file_comment = bundle.getString("comment");
		file_private = bundle.getBoolean("is_private");
		
		progressDialog = null;
		thisActivity = this;
		
	    pref = getSharedPreferences("global_lists",MODE_PRIVATE);
	    String temp = pref.getString("friend_list", "");
	    

	    // show the cached lists right away, if there are any
	    if(temp != ""){
	    	jsonArray = appState.httpHelper.parseArray(temp);
	    	fillFellows(jsonArray);
	    	String temp2 = pref.getString("group_list", "");
	    	if(temp2 != ""){
		    	jsonArray2 = appState.httpHelper.parseArray(temp2);
		    	fillGroups(jsonArray2);
	    	}
	    }else{
	    	getActionBarHelper().setRefreshActionItemState(true);
			loading.setVisibility(View.VISIBLE);
	    }
		// Both lists are fetched again even when cached versions are on screen.
		retrieveFriends();
		retrieveGroups();
		
		Button share = (Button) findViewById(R.id.share_fr);
		share.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getActionBarHelper().setRefreshActionItemState(true);
				loading.setVisibility(View.VISIBLE);
				
				// Only one upload is started per activity, because downloadStarted is never reset.
				// Later taps only show the loading screen again and send the tracking event.
				if (downloadStarted == false){
					// Ids are joined with a trailing comma: "3" and "7" give "3,7,". No selection
					// gives "".
					String friend_list = "";
					for(String hm : send_ids){
						friend_list += hm+",";
					}
					String group_list = "";
					for(String hm : group_send_ids){
						group_list += hm+",";
					}
					
					downloadStarted = true;
					uploaderThread = new UploaderThread(thisActivity,file_path,file_comment,file_private,friend_list,group_list);
				    uploaderThread.start();
				}
				
				appState.tracker.trackPageView("/SelectContacts-Share");
				appState.tracker.dispatch();
			}
		});
		
		final Button friends = (Button) findViewById(R.id.friends);
		final Button groups = (Button) findViewById(R.id.groups);
		
		friends.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				groupsTab = false;
				lv_fellows.setVisibility(View.VISIBLE);
				lv_group.setVisibility(View.GONE);
				
				friends.setBackgroundResource(R.drawable.button_th_focus);
				groups.setBackgroundResource(R.drawable.button_th);
			}
		});
		
		groups.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				groupsTab = true;
				lv_group.setVisibility(View.VISIBLE);
				lv_fellows.setVisibility(View.GONE);
				
				groups.setBackgroundResource(R.drawable.button_th_focus);
				friends.setBackgroundResource(R.drawable.button_th);
				
			}
		});
		
		
		//google analytics tracker
		appState.tracker.trackPageView("/SelectContacts");
		appState.tracker.dispatch();
		
		
	}

	public void retrieveFriends(){
		getActionBarHelper().setRefreshActionItemState(true);
		loading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
            public void run() {

            	//do in background
            	String path = "get_friends.php";
	    		// Runs on the worker thread. The result is stored in the field and then read on
	    		// the UI thread below.
	    		jsonArray = appState.httpHelper.requestArray(path, "");

	    		///////////////////////////////
	    		//
	    		//on Result
	    		//
	    		/////////////////////////////
	    		thisActivity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				// An empty result leaves whatever grid is already shown.
	    				if(!jsonArray.isEmpty())
	    					fillFellows(jsonArray);
	    				
	    				// Whichever of the two fetches finishes second hides the loading screen.
	    				// The flag stays true afterwards, so on a later refresh each fetch hides
	    				// it as soon as it finishes.
	    				if(oneRetrieveEnded) {
	    					loading.setVisibility(View.GONE);
	    					getActionBarHelper().setRefreshActionItemState(false);
	    					if(!groupsTab) lv_group.setVisibility(View.GONE);
	    				} else {
	    					oneRetrieveEnded = true;
	    				}
					}
				});
	    		
	    		// The cache is written on the worker thread, and is what onCreate reads next time.
	    		// An empty result keeps the cached list.
	    		if(!jsonArray.isEmpty()) {
	    			SharedPreferences.Editor pref_edit = pref.edit();
	    			pref_edit.putString("friend_list",jsonArray.toJSONString());
	    			
	    			pref_edit.commit();
	    		}
	    		
            }
       }).start();
	}
	
	public void retrieveGroups(){
			getActionBarHelper().setRefreshActionItemState(true);
			loading.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                public void run() {

                	//do in background
                	String path = "get_groups.php";
		    		jsonArray2 = appState.httpHelper.requestArray(path, "");
		    		///////////////////////////////
		    		//
		    		//on Result
		    		//
		    		/////////////////////////////
		    		thisActivity.runOnUiThread(new Runnable() {
	    						    			
		    			public void run() {
		    				if(!jsonArray2.isEmpty()) {
		    					fillGroups(jsonArray2);
		    				}
							
		    				if(oneRetrieveEnded) {
	    						loading.setVisibility(View.GONE);
	    						getActionBarHelper().setRefreshActionItemState(false);
	    					} else {
	    						oneRetrieveEnded = true;
	    					}
						}
					});
		    		
		    		if(!jsonArray2.isEmpty()) {
		    			SharedPreferences.Editor pref_edit = pref.edit();
		    			pref_edit.putString("group_list",jsonArray2.toJSONString());
		    			
		    			pref_edit.commit();
		    		}
                }
           }).start();
	}
	

	List<String> user_ids;
	List<String> group_ids;
	
	ArrayList<Option> option_list1;
	ArrayList<Option> option_list2;
	
	/**
	 * Rebuilds the friend grid. For each entry, user_ids, files and option_list1 are appended in
	 * turn, and a grid position is used as the index into user_ids and option_list1. Any exception
	 * stops the loop, and the entries read before it stay in the grid.
	 */
	private void fillFellows(JSONArray serverFiles) {
		this.setTitle("share to friends");
		
		List<Option> files = new ArrayList<Option>();
		user_ids = new ArrayList<String>();
		option_list1 = new ArrayList<Option>();
		
		try {
			
			for(@SuppressWarnings("unchecked")
			Iterator<JSONObject> iterator = serverFiles.iterator(); iterator.hasNext();) {
				JSONObject entry = iterator.next();
				Option oaux = new Option( entry.get("name").toString(), "","", 0, false, 0, "", "", false, "", entry.get("image").toString() );
				user_ids.add(entry.get("id").toString());
				files.add(oaux );
				option_list1.add(oaux);
			}
	
		} catch(Exception e) {
			// a malformed entry ends the list here
		}
	
		// adapter holds whichever grid was filled last.
		adapter = new GridArrayAdapter(this, R.layout.grid_view, files , appState);
		lv_fellows.setAdapter(adapter);
		if(groupsTab) lv_fellows.setVisibility(View.GONE);
		//imagem e texto quando vazio
		lv_fellows.setEmptyView(appState.emptyListText(R.string.no_friends) );
		
		lv_fellows.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
				onFriendClick(pos, v);
			}
		});
	}
	

	/**
	 * Same pattern as fillFellows: a grid position indexes group_ids and option_list2.
	 */
	private void fillGroups(JSONArray serverFiles) {
		List<Option> files = new ArrayList<Option>();
		group_ids = new ArrayList<String>();
		option_list2 = new ArrayList<Option>();
		
		try {
			
			for(@SuppressWarnings("unchecked")
			Iterator<JSONObject> iterator = serverFiles.iterator(); iterator.hasNext();) {
				JSONObject entry = iterator.next();
				Option oaux = new Option( entry.get("name").toString(), "","", 2 );
				group_ids.add(entry.get("id").toString());
				files.add(oaux );
				option_list2.add(oaux);
			}
	
		} catch(Exception e) {
			// a malformed entry ends the list here
		}
	
		adapter = new GridArrayAdapter(this, R.layout.grid_view, files , appState);
		lv_group.setAdapter(adapter);
		//imagem e texto quando vazio
		lv_group.setEmptyView(appState.emptyListText(R.string.no_groups) );
		
		lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lv, View v, int pos, long id) {
				onGroupClick(pos, v);
			}
		});

		// The friends grid is the default view, so the group grid is hidden when it is refilled,
		// unless the groups tab is selected.
		if(!groupsTab) lv_group.setVisibility(View.GONE);
	}
	
	/**
	 * Each tap appends the id to send_ids, once only: making the view unclickable does not stop
	 * the grid's item clicks. There is no way to deselect.
	 */
	private void onFriendClick(int position, View v) {
		String id_user = user_ids.get(position);
		if (!send_ids.contains(id_user)) send_ids.add(id_user);
		
		option_list1.get(position).setViewSelected();
		v.findViewById(R.id.ImageView_back).setBackgroundColor( getResources().getColor(R.color.selected) );
		((ImageView)v.findViewById(R.id.ImageView_back) ).setImageBitmap(null);
		v.setClickable(false);
	}
	
	private void onGroupClick(int position, View v) {
		String id_group = group_ids.get(position);
		if (!group_send_ids.contains(id_group)) group_send_ids.add(id_group);

		option_list2.get(position).setViewSelected();
		v.findViewById(R.id.ImageView_back).setBackgroundColor( getResources().getColor(R.color.selected) );
		((ImageView)v.findViewById(R.id.ImageView_back) ).setImageBitmap(null);
		v.setClickable(false);
	}
	
	
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	break;
		}
	}
	
	/**
     * Close the progress dialog that is currently shown to the user.
     */
    public void dismissCurrentProgressDialog() {
        if (progressDialog != null) {
            // hide() before dismiss() so the dialog leaves the screen before it is torn down.
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
	public void displayMessage(String message) {
        if (message != null) {
            Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	protected void onDestroy() {
		// Leaving before the upload ends must not keep the screen on.
		wl.release();
		super.onDestroy();
	}
	
	/**
	 * Back returns to ViewFiles and ends this activity. The key is still passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(this, ViewFiles.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
			case android.R.id.home:
				i = new Intent(this, ViewFiles.class);
				startActivity(i);
				finish();
			    break;

			// Fetches both lists again and shows the loading screen until they finish.
			case R.id.menu_refresh:
				retrieveFriends();
				retrieveGroups();
				break;
													
			case R.id.upload_end_new_file:
				i = new Intent(getApplicationContext(), PickFile.class);
	    		startActivity(i);
	    		finish();
			    break;
			    
			case R.id.upload_end_new_multi_file:
				i = new Intent(getApplicationContext(), PickMultiFile.class);
	    		startActivity(i);
	    		finish();
			    break;
			    
			case R.id.upload_end_back:
				i = new Intent(getApplicationContext(), ViewFiles.class);
	    		startActivity(i);
	    		finish();
			    break;
			
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
