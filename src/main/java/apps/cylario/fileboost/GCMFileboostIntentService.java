/*
 * Turns push messages into status-bar notifications and reports the device's push id to the
 * server. A message is a '#'-separated string of type#user#content#id; handleMessage picks the
 * ticker, title and body text from the type, filling any missing part with a default. It also
 * passes the text to the Dash extension and picks the screen to open from the type and a positive
 * numeric id. Every notification uses the same id, so a new one replaces the one before.
 * Registration sends the push id together with the static USER_ID and USER_UID.
 */
package apps.cylario.fileboost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cylario.util.GCMUtilIntentService;

public class GCMFileboostIntentService extends GCMUtilIntentService {
    public static final String TAG = "FileBoost";
    //registration variables
    public static String USER_ID;
    /**
     * USER_ID and USER_UID are static and concatenated into the registration URL as they are; an
     * unset value appears there as "null".
     */
    public static String USER_UID;
	// c2dm properties
	public static final String C2DM_SENDER = "YOUR_GCM_SENDER_ID";
	public static final String C2DM_MESSAGE_EXTRA = "message";
	public static final String AUTHORITY = "apps.cylario.fileboost";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/**
	 * Fixed notification id, so each notify call replaces the previous notification instead of
	 * adding another.
	 */
	public static final int FILEBOOST_NOTIFY = 123;
	
	/**
	 * Errors are ignored; no notification or retry follows.
	 */
	@Override
	protected void onError(Context context, String errorId) {
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		handleMessage(context, intent);
	}
	
	private void handleMessage(Context context, Intent intent) {
		// extract the extras in the intent
        Bundle extras = intent.getExtras();
        String message = extras.getString(C2DM_MESSAGE_EXTRA);
        
        // Split the message into its parts
        String[] cachos = message.split("#");
        // A message made only of '#' splits to an empty array and produces no notification.
        if (cachos.length >= 1) {
        
	        // let the user know we have received the message
	        // but first, decide what do to depending on the type of message
			String text;
			String ticker;
	        
	        //varaibles notificacion
			int icon = R.drawable.icon_notification;
	        long when = System.currentTimeMillis();
	        String title;
	        
	        //as divisions are: type_push#user#content#id mirem que hi ha abans que el segon cop que trobi #
	        if (cachos[0].equals("add_friend")) {
	        	String user = "rival";
	        	if (cachos.length >= 2){
	        		user = cachos[1];
	        	}
	        	ticker = "fileboost - New friend";
	        	title = "fileboost - New friend";
	        	text = user+" added you as a friend";
	        } else if (cachos[0].equals("new_file")) {
	        	String user = "usuari";
	        	if (cachos.length >= 2)
	        		user = cachos[1];
	        	ticker = "fileboost - New file";
	        	title = "fileboost - New file";
	        	text = user+" shared a new file";
	        } else if (cachos[0].equals("new_file_group")) {
	        	String user = "usuari";
	        	if (cachos.length >= 2)
	        		user = cachos[1];
	        	String grup = "group";
	        	if (cachos.length >= 3)
	        		grup = cachos[2];
	        		
	        	ticker = "fileboost - New file";
	        	title = "fileboost - New file";
	        	text = user+" shared a new file though "+grup;
	        } else if (cachos[0].equals("new_group")) {
	        	String user = "user";
	        	if (cachos.length >= 2)
	        		user = cachos[1];
	        	String grup = " new group";
	        	if (cachos.length >= 3)
	        		grup = cachos[2];
	        	ticker = "fileboost - New group";
	        	title = "fileboost - New group";
	        	text = user+" added you in the group: "+grup;
	        } else if (cachos[0].equals("comment")) {
	        	String user = "user";
	        	if (cachos.length >= 2)
	        		user = cachos[1];
	        	String file = "file";
	        	if (cachos.length >= 3)
	        		file = cachos[2];
	        	
	        	ticker = "fileboost - New comment";
	        	title = user+" posted a new comment";
	        	text = user+" comented "+file;
	        } else if (cachos[0].equals("spam")) {
	        	// Spam messages use part 2 as the title and part 3 as the text, both empty when
	        	// missing.
	        	String user = "";
	        	if (cachos.length >= 2)
	        		user = cachos[1];
	        	String file = "";
	        	if (cachos.length >= 3)
	        		file = cachos[2];
	        	
	        	ticker = "fileboost's news";
	        	title = user;
	        	text = file;
	        } else {
	        	// Unknown types get a generic ticker, title and text.
	        	ticker = "Updates from fileboost!";
	        	title = "fileboost";
	        	text = "Updates from fileboost!";
	        }
			
			// As we have received a message update the Dash extension data
	        FileExtension.setDashExtensionData(this, text.toString());
	        
	        //notified intent
	        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	        
	        // A fourth part that is not an integer leaves the id at -1. Only a positive id opens a
	        // detail screen; otherwise ViewFiles is opened.
	        int IDfile = -1;
	        // Example: "new_file#user1#x#abc" fails to parse, IDfile stays -1, and ViewFiles is
	        // opened.
	        if (cachos.length >= 4) {
	        	try {
	        		IDfile = Integer.parseInt(cachos[3]);
	        	} catch (NumberFormatException e) {
	        		e.printStackTrace();
	        	}
	        }
	        
	        // Only comments, files and group/friend types have target screens; any other type with
	        // an id still opens ViewFiles.
	        if (IDfile > 0) {
		        if (cachos[0].equals("comment")) {
		        	String name = "file";
		        	if (cachos.length >= 3)
		        		name = cachos[2];
		        		
		        	notificationIntent.setClass(context, Comments.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putInt("id_file",IDfile);
		        	bundle.putString("name",name);
		        	notificationIntent.putExtras(bundle);
		        } else if (cachos[0].equals("new_file_group") || cachos[0].equals("new_file")) {
		        	notificationIntent.setClass(context, ViewSingleFile.class);
		        	
		        	Bundle bundle = new Bundle();
		        	bundle.putInt("id_file",IDfile);
					notificationIntent.putExtras(bundle);
		        } else if (cachos[0].equals("new_group") || cachos[0].equals("add_friend")) {
		        	notificationIntent.setClass(context, ViewFriends.class);
		        } else {
		        	notificationIntent.setClass(context, ViewFiles.class);
		        }
	        } else {
	        	notificationIntent.setClass(context, ViewFiles.class);
	        }
	        
	        String ns = Context.NOTIFICATION_SERVICE;
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	        Notification notification = new Notification();
	        notification.icon = icon;
	        notification.tickerText = ticker;
	        notification.when = when;
	        // Default sound, an LED flashing 300 ms on and 1000 ms off, and removal when tapped.
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.ledARGB = 0xff3fb8db;
	        notification.ledOnMS = 300;
	        notification.ledOffMS = 1000;
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
	        // extras with those of the latest message.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.contentIntent = contentIntent;
	        // Title and text are carried in the notification extras rather than set through a
	        // builder.
	        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
	        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
	        mNotificationManager.notify(FILEBOOST_NOTIFY, notification);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onRegistered(Context context, String registration) {
		// The registration id, user and uid are appended to the URL query unencoded.
		String path = HttpHelper.URL + "addpushid.php";
		String extras = "?push_type=android&push_id="+registration;
		extras += "&user=" + USER_ID + "&uid=" + USER_UID;
		URLCall(path+extras);
	}
	
    /**
     * Reports the id only when the intent carries a registration id and neither an error nor an
     * unregistered extra; the HTTP call runs on a new thread.
     */
    private void handleRegistration(Context context, Intent intent) {
    	final String registration = intent.getStringExtra("registration_id");
    	
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        if (error == null && unregistered == null && registration != null) {

        	Thread thread = new Thread(new Runnable(){
	        	public void run(){
	            	String path = HttpHelper.URL + "addpushid.php";
	            	String extras = "?push_type=android&push_id="+registration;
	        		extras += "&user=" + USER_ID + "&uid=" + USER_UID;
	        		HttpHelper.URLCallStatic(path+extras);
	        	}
	        });
	        thread.start();
        }
    }

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Sends the C2DM unregister intent with a broadcast PendingIntent, whose "app" extra
		// identifies this app to the service.
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        startService(unregIntent);
	}
}
