/*
 * Registers a new account through one of three routes: the custom form, a Facebook login or a
 * Google+ sign-in. Each route ends in sendRegister, which runs on a background thread and posts
 * the user's details through appState.httpHelper. When the server answers "0" with a uid,
 * sendRegister saves id, uid and nick in the "session" preferences and opens ViewFiles; any other
 * answer shows an error message instead. The click handlers show the loading overlay, and the UI
 * thread hides it again once a request ends or fails.
 */
package apps.cylario.fileboost;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.common.SignInButton;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.simple.JSONObject;

public class Register extends GPlusActivity {

	/**
	 * Set by facebookRegister and then reused by its onComplete callback to write the new token,
	 * so facebookRegister must run before that callback.
	 */
	private SharedPreferences mPrefs;
	MyApp appState;
	LinearLayout loading;
	/**
	 * Last result code from the server, kept as a field so the UI-thread runnables posted by
	 * sendRegister can read it after the request returns.
	 */
	String result;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws at runtime.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.main);
       
    	// The cast works only while the application object is a MyApp; tracker, httpHelper and
    	// facebook all come from it.
    	appState = ((MyApp)getApplicationContext());		
		//init view platform
		LinearLayout m = (LinearLayout) findViewById(R.id.register_form);
		m.setVisibility(View.VISIBLE);		
		
		loading = (LinearLayout) findViewById(R.id.loading_screen);

		Button send = (Button) findViewById(R.id.send);	    
		// Nothing is sent unless the conditions box is checked, but the page-view analytics below
		// are tracked on every click, checked or not.
		send.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 CheckBox acceptance = (CheckBox) findViewById(R.id.conditions_check);
            	 boolean checked  = acceptance.isChecked();
            	 if(!checked){
            		 Toast.makeText( getBaseContext(), R.string.accept_conditions,Toast.LENGTH_LONG).show();
	             }
	             else{
	            	 loading.setVisibility(View.VISIBLE);
	            	 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            	 imm.hideSoftInputFromWindow(loading.getWindowToken(), 0);
	            	 
	            	 // sendRegister blocks on the HTTP request, so it runs off the UI thread, and
	            	 // the EditText values are read on that thread too.
	            	 Thread socketThread = new Thread(new Runnable() {
	            		public void run() {
	            	 // Send register new user by custom form platform	            	 	
	            		 String name = ((EditText)findViewById(R.id.name)).getText().toString();
	            		 String mail = ((EditText)findViewById(R.id.mail)).getText().toString();
	            		 String pass = ((EditText)findViewById(R.id.password)).getText().toString();
	            		 // fid 0 and empty gid and image mark a plain form registration, as
	            		 // opposed to the Facebook or Google routes.
	            		 sendRegister(name, mail, pass, 0, "", "");
	            		}
	            	 });
	            	 socketThread.start();
	             }
            	 //analytics
            	 appState.tracker.trackPageView("/Register-Register");
            	 appState.tracker.dispatch();
	         }
		});
		//facebook plaform
		Button facebbok = (Button) findViewById(R.id.facebook_connect);
		facebbok.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 loading.setVisibility(View.VISIBLE);
            	 facebookRegister();
	         }
		});
		//google plus plaform
		SignInButton googleplus = (SignInButton) findViewById(R.id.sign_in_button);
		googleplus.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 loading.setVisibility(View.VISIBLE);
            	 googleRegister();
             }
        });
		Button normal = (Button) findViewById(R.id.regular_register);
		normal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	LinearLayout m = (LinearLayout) findViewById(R.id.register_form);
        		m.setVisibility(View.VISIBLE);
            }            
		});
		//normal custom register platform
		Button normal_login = (Button) findViewById(R.id.regular_login);
		normal_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
            	Intent i = new Intent(getBaseContext(),Login.class);
    			startActivity(i);
    			// finish removes this screen, so Back from Login does not return here.
    			finish();            	
            }            
		});
		//read conditions
		TextView conditions = (TextView) findViewById(R.id.conditions);		
		conditions.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				 UseConditions cl = new UseConditions(Register.this);
				 cl.getFullLogDialog().show();
			}
		});
		
		LinearLayout l = (LinearLayout) findViewById(R.id.register_form);
		// The form ends up hidden even though it was made visible above; only the regular register
		// button shows it again.
		l.setVisibility(View.GONE);	
		
		InputMethodManager im = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		//analytics
		appState.tracker.trackPageView("/Register");
		appState.tracker.dispatch();
	}
	//CustomLogin platform	
	private void sendRegister(String name, String mail, String pass, long fid, String gid, String image){
		// Called only from worker threads; every UI change it makes goes through runOnUiThread.
		String path = "register.php";
		String query = "";
		try {
			// Each free-text value is URL-encoded, so "Ann Lee" is sent as "Ann+Lee"; fid is
			// numeric and gid is appended as given. If the encoding call fails, query stays empty.
			query = "nick="+ URLEncoder.encode(name, "UTF-8")+"&"+
			  		"email="+URLEncoder.encode(mail, "UTF-8")+"&"+
			  		"fid="+fid+"&"+
			  		"gid="+gid+"&"+
			  		"password="+URLEncoder.encode(pass, "UTF-8")+"&"+
			  		"img="+URLEncoder.encode(image, "UTF-8");
		
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// unencoded form of the same parameters
		String log_query = "nick="+name+"&"+
		   		   "email="+mail+"&"+
		   		   "fid="+fid+"&"+
		   		   "gid="+gid+"&"+
		   		   "password="+pass+"&"+
		   		   "img="+image;		
		JSONObject json = appState.httpHelper.request(path, query, log_query);
		// An empty response skips the whole result handling, and the last step still hides the
		// loading overlay.
		if(!json.isEmpty()){
			 result = json.get("result").toString();
			// Success needs both result "0" and a uid; a "0" answer without a uid falls to
			// setErrorText and shows "Error (0)".
			if(result.equals("0") && json.get("uid") != null){
				String uid = json.get("uid").toString();
				String id = json.get("id").toString();
				String nick = json.get("nick").toString();
				//save local data session
				SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);  
                SharedPreferences.Editor pref_edit = pref.edit();  
                pref_edit.putString("user_id",id);
                pref_edit.putString("user_uid",uid);
                pref_edit.putString("user_nick",nick);
                // commit writes synchronously, so the session values are stored before
                // appState.recargar and ViewFiles run.
                pref_edit.commit(); 
                appState.recargar();
                //-- download profile url
                appState.urlUserData();
                //analytics
                appState.tracker.trackPageView("/Register-Register-OK");
                appState.tracker.dispatch();
                //-- finalize
                Intent i = new Intent(getApplicationContext(), ViewFiles.class);
	            startActivity(i);
	            finish();
			}
			else{
				// Code "13" gets the timeout toast instead of the error text view.
				if(result.equals("13")){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.exception_timeout, Toast.LENGTH_LONG).show();						
						}
					});
				}
				else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setErrorText(result,"");
						}
					});
				}
			}
		}		
		// Runs in every outcome, including an empty response, so the overlay is always dismissed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading.setVisibility(View.GONE);						
			}
		});
	}

	/**
	 * Restores the token and expiry saved by an earlier onComplete; a null token or a 0 expiry
	 * means nothing was saved, and the SDK values are then left as they are.
	 */
	public void facebookRegister() {
		//save access token
        mPrefs = getSharedPreferences("facebook", MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
        	appState.facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
        	appState.facebook.setAccessExpires(expires);
        }
        // Asks for the "email" permission. The dialog's result comes back through
        // onActivityResult, which passes it to authorizeCallback.
        appState.facebook.authorize(this, new String[]{"email"},
                new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {	            	
                // Stores the token and expiry so the next facebookRegister call can restore them.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("access_token", appState.facebook.getAccessToken());
      			editor.putLong("access_expires", appState.facebook.getAccessExpires());
                editor.commit();
                
                //graph my account                                                 
                 Thread socketThread = new Thread(new Runnable() {
            		public void run() {	            		
			            JSONObject jo = new JSONObject();
					    try {
					      // If the request throws, jo stays empty, and every field read below
					      // becomes the text "null".
					      jo = HttpHelper.parse(appState.facebook.request("me"));
					    } catch (MalformedURLException e) {
					      e.printStackTrace();
					    } catch (IOException e) {
					      e.printStackTrace();
					   }
					    String name = "" + jo.get("username"); //name or nickname
					    // String concatenation turns a missing email into "null", which is why the
					    // later check compares against that text; mail itself is never null here.
					    String mail = "" + jo.get("email");
					    String idtmp = "" + jo.get("id");
					    String image = "http://graph.facebook.com/"+idtmp+"/picture";
					    long fid = 0;
					    try {								
							// If the id is missing or not numeric, fid stays 0.
							fid = Long.parseLong(idtmp);						
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					    //-- gear password						    
					    String pass = "" + SupportFB.encryptMD5(jo.get("username") + "" + fid).substring(0,10);						    
	            		 
	            		//-- special case no email supplied
	            		 if (mail != null && !mail.equals("null")) {
	            			sendRegister(name, mail, pass, fid, "", image);
	            		 } else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setErrorText("1601", "");	
								}
							});
	            		 }
		            }
                 });
                 socketThread.start();								                
            }
           
            @Override
            public void onFacebookError(FacebookError error) {
            	// Shows the 1601 message; the error text is passed as extras, which setErrorText
            	// leaves out of the displayed text.
            	setErrorText("1601", error.getMessage());	
            }

            @Override
            public void onError(DialogError e) {
            	setErrorText("1601", e.getMessage());	
            }

            @Override
            public void onCancel() {
            }
        });
    }	
	
	/**
	 * Acts only while mPlusClient is disconnected. With no stored ConnectionResult it connects,
	 * and success arrives in onConnectedGPlus. With a stored one it starts the resolution activity
	 * under REQUEST_CODE_RESOLVE_ERR.
	 */
	public void googleRegister(){		 	 
        // Google client
        if (!mPlusClient.isConnected()) {
            // Signing in, show progress
            if (mConnectionResult == null) {               
            	mConnectionProgressDialog.show();                
            	// We don't have a valid ConnectionResult object, try connecting
            	mPlusClient.connect();
            }            
            else {
            	// We have a valid ConnectionResult, so use this to start a 
            	// new Activity for result which will attempt to fix the 
            	// problem
               try {
                   mConnectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
               }
               //Trouble sending the PendingIntent, reconnect to the 
               //GooglePlayClient to receive a fresh PendingIntent
               catch (IntentSender.SendIntentException e) {                
                   // Clearing the stored result makes the next attempt take the plain connect
                   // branch.
                   mConnectionResult = null;
                   mPlusClient.connect();
               }
            }            
		}
	}
	
	/**
	 * Registers with the Google account name as mail and fid 0, on a worker thread because
	 * sendRegister blocks.
	 */
	@Override
	public void onConnectedGPlus(Bundle b) {
		// Called when the user is connected
		
		 Thread socketThread = new Thread(new Runnable() {
        		public void run() {	            		
		           	 String mail = mPlusClient.getAccountName();
		           	 // The default nick is the text before the first "@" of the account name; a
		           	 // current person replaces it with the display name and adds the image URL and
		           	 // gid.
		           	 String name = mPlusClient.getAccountName().substring(0,mPlusClient.getAccountName().indexOf("@"));
		           	 String image = "";		           	 
		           	 String gid = "";
		           	 if(mPlusClient.getCurrentPerson() != null){
		           		 name =  mPlusClient.getCurrentPerson().getDisplayName();
		           		 image = mPlusClient.getCurrentPerson().getImage().getUrl();
		           		 gid = mPlusClient.getCurrentPerson().getId();
		           	 }
		           	 // The password is the first ten characters of the MD5 of the final name, so
		           	 // it follows the display name when one exists.
		           	 String pass = SupportFB.encryptMD5(name).substring(0,10);		           
		           	 //special case email not supplied
		           	 if (mail != null && !mail.equals("null")) {
		           		sendRegister(name, mail, pass, 0, gid, image);
		           	 } else {
		           		runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setErrorText("1601", "");	
							}
						});
		           	 }
        		}
	     });
	     socketThread.start();
	}

	@Override
	public void onDisconnectedGPlus() {
		/**
		 * Called when the user is disconnected
		 */		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Every OK result is passed to the Facebook callback, including one returned for the Google
	   // resolution request.
	   super.onActivityResult(requestCode, resultCode, data);	   
	    //return ok then process response
	    if (resultCode == RESULT_OK) {
	    	appState.facebook.authorizeCallback(requestCode, resultCode, data);
	    }	  
	}	
	
	//page error
	private void setErrorText(String result, String extras){
		// Known codes 101-106 and 1601 map to string resources, and any other code shows "Error
		// (code)", so "7" gives "Error (7)". A null code changes nothing. The views are updated
		// directly, so callers on worker threads wrap this call in runOnUiThread.
		if(result != null){
			String text = "Error (" + result + ")";	 
			if (result.equals("101")) {
				text = getResources().getString(R.string.error_code_101);
			}
			else if (result.equals("102")) {
				text = getResources().getString(R.string.error_code_102);
			}
			else if (result.equals("103")) {
				text = getResources().getString(R.string.error_code_103);
			}
			else if (result.equals("104")) {
				text = getResources().getString(R.string.error_code_104);
			}
			else if (result.equals("105")) {
				text = getResources().getString(R.string.error_code_105);
			}
			else if (result.equals("106")) {
				text = getResources().getString(R.string.error_code_106);
			}	
			else if (result.equals("1601")) {
				text = getResources().getString(R.string.error_code_1601);			
			}			
			((TextView) findViewById(R.id.error_text)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.error_text)).setText(text);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loading.setVisibility(View.GONE);
				}
			});
		}
	}
}
