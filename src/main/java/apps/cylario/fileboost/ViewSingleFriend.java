/*
 * Shows one friend: the name from the launching intent, a cached photo and last-seen text from
 * SharedPreferences, then refreshes both from the server on a background thread. onCreate reads
 * the extras into the id, name and imageUrl fields before setFriendData runs, and that background
 * thread may overwrite imageUrl with the server's value. Friend details are cached in the
 * "friend_data" file keyed by id, while the photo is cached in "image_data" keyed by name. The
 * options menu and back key move to other screens, and delete confirms and then sends a removal
 * request.
 */
package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.actionbarcompat.ActionBarActivity;

import org.json.simple.JSONObject;

public class ViewSingleFriend extends ActionBarActivity {
	
	/**
	 * Application object that supplies the shared HTTP helper and the analytics tracker used
	 * below.
	 */
	MyApp appState;
	
	String id;
	String name;
	String imageUrl;

	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.friend, menu);
		return super.onCreateOptionsMenu(menu);	
	}
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_friend);
        
		//extract Application Content
		appState = ((MyApp)getApplicationContext());
		
        //EXTRACT PARAMETERS TO THE BUNDLE
        Bundle bundle = this.getIntent().getExtras();
        
        //FRIEND ID
        id = bundle.getString("id");
        //FRIEND NAME
        name = bundle.getString("name");
        //FRIEND IMAGE URL
        imageUrl = bundle.getString("imageUrl") + "?type=large";
        
        setTitle( name );
        
        // READ THE PERSON IMAGE
        SharedPreferences image_pref = this.getSharedPreferences("image_data", MODE_PRIVATE);
        
        // The photo cache is keyed by display name, so this flag and the encoded string use the
        // same name prefix that the background thread in setFriendData writes.
        Boolean isSet = image_pref.getBoolean(name + "_image_set", false);
        
        if(isSet){
        	String encoded = image_pref.getString(name + "_image", "");

        	if(encoded!=""){
        		setImage( encoded);
        	}
        }
        
        //fill data of this friend
        setFriendData();

		//############ GOOGLE ANALYTICS #################
		appState.tracker.trackPageView("/ViewSingleFriend");
    	appState.tracker.dispatch();
    }
	
	// back button methods
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A back press opens the friends list and finishes this activity, so it does not stay on
		// the stack behind that list.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(ViewSingleFriend.this, ViewFriends.class);
			startActivity(i);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	// menu button listener
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// The action bar home icon goes to ViewFiles, while the menu back item goes to ViewFriends
		// like the back key.
		case android.R.id.home:

			Intent i = new Intent(ViewSingleFriend.this, ViewFiles.class);
			startActivity(i);
			finish();
			break;

		case R.id.friend_discard:

			delete();
			break;

		case R.id.friend_back:

			Intent i2 = new Intent(ViewSingleFriend.this, ViewFriends.class);
			startActivity(i2);
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	public void setFriendData(){
    	
    	//Set the corresponding text
    	TextView fileName = (TextView) findViewById(R.id.fileName);
    	fileName.setText(name);
    	
    	// get friend info from friend_data
    	SharedPreferences pref = this.getSharedPreferences("friend_data", MODE_PRIVATE);
    	// The cached last-seen text is shown at once, before the server answers; it holds the
    	// value SupportFB.getTimePast produced on an earlier visit.
    	Boolean isSet = pref.getBoolean(id + "_friend_set", false);
    	        
        if(isSet){

	    	String fecha = pref.getString(id + "_date", "0");
	    		    	
	    	TextView file_expiration = (TextView) findViewById(R.id.fileExpiration);
	    	file_expiration.setText(getResources().getString(R.string.last_seen)+ ": " +fecha);
        }
		
    	// Network work runs off the UI thread; the views are touched only inside the runOnUiThread
    	// blocks.
    	new Thread(new Runnable() {
			@Override
			public void run()
			{	   
				final String ws_to_call = "get_friend_data.php";
				final String urlParameters = "id_f=" + id;

	            //CALL FRIEND DATA
	            final JSONObject json = appState.httpHelper.request(ws_to_call, urlParameters);
	            
	           	// An empty reply or a result other than "0" leaves imageUrl at the intent value,
	           	// so the photo can still be downloaded from that URL.
	           	if(!json.isEmpty()){
	           		
	           		if(json.get("result").toString().equals("0") ){  	
	           			
	           			// The date is converted once here and stored in that converted form, so
	           			// the cached text is shown unchanged on the next visit.
	           			final String fecha = SupportFB.getTimePast(json.get("fecha").toString());

		                runOnUiThread(new Runnable() {
							public void run()
							{
								TextView file_expiration = (TextView) findViewById(R.id.fileExpiration);
								file_expiration.setText(getResources().getString(R.string.last_seen)+ ": " +fecha);	
							}
		                });
		                
		                // The server image replaces the URL from the intent and gets the same
		                // "?type=large" suffix, unless it is empty.
		                imageUrl = json.get("image").toString();
		                if (!imageUrl.equals("")) imageUrl += "?type=large";
		                
		                //SET INDICATION THAT THIS FRIEND IS SET
		            	SharedPreferences.Editor pref_edit = pref.edit();
				        pref_edit.putString(id + "_date", fecha);
				        pref_edit.putBoolean(id + "_friend_set", true);
				        pref_edit.commit();
	           		}
	           	}
	           	
	           	//GET IMAGE IF NOT SET PREVIOUSLY
    	        SharedPreferences image_pref = getSharedPreferences("image_data", MODE_PRIVATE);
    	        
    	        // An empty URL, which is what remains when the server sends an empty image, skips
    	        // the download.
    	        if( imageUrl.equals("") == false){
	    	        
    	        	//VALIDATE IF IMAGE ALREADY SET
    	        	Boolean isSet = image_pref.getBoolean(name + "_image_set", false);
    	    		
    	    		// A photo that is already cached is not downloaded again, so a changed server
    	    		// image is not picked up while this flag stays set.
    	    		if(isSet == false){
    	    			
    	    			Drawable image = appState.httpHelper.httpDrawable(imageUrl);

    	        		if(image!=null){

    	        			// The drawable is turned into a string so it can be kept in
    	        			// SharedPreferences; setImage turns the same string back into a
    	        			// Bitmap.
    	        			final String encoded = SupportFB.drawableToString(image);
    	        					
    	        			//SAVE THE IMAGE AND SET
    						SharedPreferences.Editor pref_edit = image_pref.edit();
    				        pref_edit.putString(name + "_image", encoded);
    				        pref_edit.putBoolean(name + "_image_set", true);
    				        pref_edit.commit();
    		    	        
				        runOnUiThread(new Runnable() {
							public void run()
							{
								setImage( encoded );
							}
		                });
    	        		}
    	    		}
    	        }
        	
			}
    	}).start();
    	
	}
	
	/**
	 * Decodes a string made by SupportFB.drawableToString into the genericImage view; as a view
	 * update it has to run on the UI thread.
	 */
	private void setImage(String encoded){
		
    	if(encoded!=""){

    		Bitmap bm = SupportFB.StringToBitmap(encoded);
		
	    	ImageView imageView = (ImageView)findViewById(R.id.genericImage); 
	    	imageView.setImageBitmap(bm);
    	}
		
	}
	
	/**
	 * Asks for confirmation, then sends remove_friend.php with this friend's id and leaves for
	 * ViewFiles.
	 */
	private void delete(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_delete_fellow);
		
		builder.setCancelable(false)
		.setPositiveButton(R.string.dialog_delete_yes,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int ida) {
			
			final String ws_to_call = "remove_friend.php";
			final String urlParameters = "id=" + id;

			// The server response is ignored, and the screen moves to ViewFiles whatever the
			// outcome. The request runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					appState.httpHelper.request(ws_to_call, urlParameters);
				}
			}).start();

			// Stops the action bar refresh indicator before the screen is left.
			getActionBarHelper().setRefreshActionItemState(false);

			// Launch view files
			Intent i = new Intent(getApplicationContext(), ViewFiles.class);
			startActivity(i);
			finish();
		}
		})
		.setNegativeButton(R.string.dialog_delete_no,
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
		});
		
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
}
