/*
 * Receives Google Cloud Messaging callbacks and turns each incoming message into a status-bar
 * notification. The notification text is the intent's "message" extra and the notification always
 * uses one fixed id. Unregistering sends an UNREGISTER request to the messaging service.
 * Registration and error callbacks do nothing. A separate static helper fires an HTTP GET on a
 * background thread.
 */
package com.cylario.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
Service that handles Google Cloud Messages.
*/
public class GCMUtilIntentService extends GCMBaseIntentService {
    public static final String TAG = "FileBoost";
    public static final String C2DM_MESSAGE_EXTRA = "message";
    public static final String AUTHORITY="apps.cylario.util";
    public static final String C2DM_SENDER = "YOUR_GCM_SENDER_ID";
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Fixed notification id: because every message is posted under it, a new message replaces the
     * one already shown instead of stacking.
     */
    public static final int FILEBOOST_NOTIFY=123;

    @Override
    protected void onRegistered (Context context, String registrationId) {   }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The unregister request is sent as a service start, and the "app" extra carries a
        // broadcast PendingIntent created by this package.
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        startService(unregIntent);
    }

    //Método llamado al llegar un mensaje GCM.
    @Override
    protected void onMessage(Context context, Intent mIntent) {
    	handleMessage(context, mIntent);
    }

    //Procesamiento del Mensaje para poder mostrarlo en la barra de notificaciones.
    private void handleMessage(Context context, Intent mIntent) {
        Bundle extras = mIntent.getExtras();
        // Only the "message" extra varies per notification; the ticker and title below are fixed
        // strings.
        String mensaje=extras.getString(C2DM_MESSAGE_EXTRA);
        int icon = android.R.drawable.btn_star_big_on;
		CharSequence tickerText = "ticker";
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "title";
		CharSequence contentText = mensaje;

		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = tickerText;
		notification.when = when;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// The LED blinks in this ARGB colour, 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS below is
		// what turns it on.
		notification.ledARGB = 0xFF3FB8DB;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;

		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		// AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
		// extras are refreshed on each message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		// Title and text are stored in the notification's extras bundle under the standard
		// EXTRA_TITLE and EXTRA_TEXT keys.
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
		mNotificationManager.notify(FILEBOOST_NOTIFY, notification);
    }
    
    //GCM onError
    @Override
    protected void onError(Context context, String message) {   }

    //Método usado para realizar por código una llamada a una URL.
   public static void URLCall(final String url){
       
    	// The GET runs on its own thread, so callers never block on the network. The response is
    	// read to its end and ignored, the connection is closed, and errors are only printed.
    	Runnable thread = new Runnable(){
    		public void run() {
    			int flag = 0;
    			BufferedReader in = null;
    			try {
    				HttpClient client = new DefaultHttpClient();
    				HttpGet request = new HttpGet();
    				request.setURI(new URI(url));
    				// Consuming the entity reads the body to its end so the connection can be
    				// released before the manager is shut down.
    				EntityUtils.consume(client.execute(request).getEntity());
    				client.getConnectionManager().shutdown();
    			}
    			catch (Exception e){
    				e.printStackTrace();
    			}
    			finally {
    				if (flag!=0) try {in.close();} catch (IOException e) {e.printStackTrace();}
    			}
    		}
    	};
    	new Thread(thread).start();
   }
}
