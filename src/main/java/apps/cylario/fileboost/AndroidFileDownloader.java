/*
 * Downloads one file in a DownloaderThread and shows its progress. The URL, name and file id
 * arrive as intent extras, and the user's login data is appended to the URL before the thread
 * starts. activityHandler turns the thread's messages into UI changes: a spinner dialog while
 * connecting, then a horizontal progress bar, then a toast. A screen-dim wake lock is acquired in
 * onCreate and released in the complete, canceled and error handlers. Each of those handlers also
 * returns to ViewSingleFile for the same file id.
 */
package apps.cylario.fileboost;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class AndroidFileDownloader extends Activity {
	
  // DB
  int file_id;
	String name;
  
	// Variables para identificar llamadas
	public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	/**
	 * These are the message codes that activityHandler switches on. The same values must be used
	 * by whatever sends messages to it.
	 */
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;

	// UI references. 
	private ProgressDialog progressDialog;
	
	// Hilo secundario para descargar
	private DownloaderThread downloaderThread;

  // Actividad actual
  private AndroidFileDownloader thisActivity;
  String urlInput;
  MyApp appState;
  
  // Evitamos que se apague el dispositivo
  PowerManager.WakeLock wl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		thisActivity = this;
		downloaderThread = null;	

  	//Inicializamos la interfaz
		setContentView(R.layout.download);
	  appState = ((MyApp)getApplicationContext());
    progressDialog = null;
    
    // Keep the device on
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
    // The wake lock keeps the screen on, dimmed, while the download runs. It is released only in
    // the COMPLETE, CANCELED and error branches of activityHandler.
    wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
    wl.acquire();
    
    // Mantenemos la rotación de pantalla
    mLockScreenRotation();
    
    // Recibo la info del otro activity
    Bundle bundle=getIntent().getExtras();
    // getExtras must not be null here. The caller has to supply download_url, name and id_file,
    // and id_file defaults to 0 when it is absent.
    urlInput = bundle.getString("download_url");
    name = bundle.getString("name");
    file_id = bundle.getInt("id_file");
    
    // Añado el login al final de la url
		urlInput += "&"+appState.httpHelper.userData;
    
    // Inicio el hilo que descarga
    downloaderThread = new DownloaderThread(thisActivity, urlInput, file_id, name);
    // The thread gets the URL with the login data already appended, plus the file id and name. It
    // is started only after every field it may need is set.
    downloaderThread.start();	
    
    //Boton volver
    Button back = (Button)findViewById(R.id.back);
    back.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getApplicationContext(), ViewFiles.class);
            startActivity(i);
            finish();
        }
    });
    
    // Analytics
    appState.tracker.trackPageView("/DownloadFile("+file_id+")");
    appState.tracker.dispatch();
	}
	
	// Bloquea la orientación actual de la pantalla
	private void mLockScreenRotation() {
	  // Only portrait and landscape are pinned. Any other orientation value leaves the requested
	  // orientation unchanged.
	  switch (getResources().getConfiguration().orientation) {
	      case Configuration.ORIENTATION_PORTRAIT:
	          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	          break;
	      case Configuration.ORIENTATION_LANDSCAPE:
	          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	          break;
	  }
	}
	
	// Usado para actualizar la interfaz
  public Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// A message with no String obj is ignored here and no dialog is shown. URLs longer
				// than 16 characters keep their first 15 plus "...". A 16-character URL is shown
				// whole, while a 17-character one becomes 15 characters followed by "...".
				case MESSAGE_CONNECTING_STARTED: {
					if (msg.obj != null && msg.obj instanceof String) {
						String url = (String) msg.obj;
						// truncate the url
						if (url.length() > 16) {
							String tUrl = url.substring(0, 15);
							tUrl += "...";
							url = tUrl;
						}
						
						// Replace the current progress dialog
						String pdTitle = thisActivity.getString(R.string.progress_dialog_title_connecting);
						String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_connecting);
						pdMsg += " " + url;
						dismissCurrentProgressDialog();

						progressDialog = new ProgressDialog(thisActivity);
						progressDialog.setTitle(pdTitle);
						progressDialog.setMessage(pdMsg);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setIndeterminate(true);
						
						// Cancel message
						Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
						progressDialog.setCancelMessage(newMsg);
						
						// Show progress bar
						progressDialog.show();
					}
					break;
				}
				case MESSAGE_DOWNLOAD_STARTED: {
					if (msg.obj != null && msg.obj instanceof String) {
						// arg1 carries the total used as the bar's maximum. The spinner is
						// replaced only when obj is a String.
						int maxValue = msg.arg1;
						
						String pdTitle = thisActivity.getString(R.string.progress_dialog_title_downloading);
						String pdMsg = thisActivity.getString(R.string.progress_dialog_message_prefix_downloading);
						pdMsg = name;
						
						dismissCurrentProgressDialog();
						
						
						progressDialog = new ProgressDialog(thisActivity);
						progressDialog.setTitle(pdTitle);
						progressDialog.setMessage(pdMsg);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						progressDialog.setMax(maxValue);
						
						// Cancel message
						Message newMsg = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
						progressDialog.setCancelMessage(newMsg);

						progressDialog.setCancelable(true);
						progressDialog.show();
						
					}
					break;
				}
				case MESSAGE_UPDATE_PROGRESS_BAR: {
					// Progress updates arriving when no dialog exists, for example after it was
					// dismissed, are dropped.
					if(progressDialog != null) {
						int currentProgress = msg.arg1;
						progressDialog.setProgress(currentProgress);
						
					}
					break;
				}
				case MESSAGE_DOWNLOAD_COMPLETE: {
					dismissCurrentProgressDialog();
					displayMessage(getString(R.string.user_message_download_complete));
					
					// The downloaded file name is recorded under "file_"+arg1 in the "files"
					// preferences. For example, arg1 42 with obj "a.pdf" stores file_42 = "a.pdf".
					// The toast is shown even when obj is absent.
					if (msg.obj != null && msg.obj instanceof String) {
						int id = msg.arg1;
						String fileName = (String) msg.obj;
		
						SharedPreferences pref = getSharedPreferences("files",MODE_PRIVATE);
    	  		SharedPreferences.Editor pref_edit = pref.edit();
    	  		pref_edit.putString("file_"+id, fileName);
    	  		pref_edit.commit();
					}
					
					returnToFile();
					wl.release();
					break;
				}
				case MESSAGE_DOWNLOAD_CANCELED: {
					if(downloaderThread != null) {
						// This asks the download thread to stop before the dialog is closed and
						// the screen returns to the file.
						downloaderThread.interrupt();
					}
					dismissCurrentProgressDialog();
					displayMessage(getString(R.string.user_message_download_canceled));
					wl.release();
					returnToFile();
					break;
				}
				case MESSAGE_ENCOUNTERED_ERROR: {
				  // The dialog, wake lock and screen are only handled when obj holds the error
				  // text.
				  if (msg.obj != null && msg.obj instanceof String) {
					  String errorMessage = (String) msg.obj;
					  dismissCurrentProgressDialog();
					  displayMessage(errorMessage);
					  wl.release();
					  returnToFile();
				  }
				  break;
				}
			}
		}
	};
  
  /**
   * hide and dismiss are followed by nulling the field, so repeated calls do nothing and later
   * progress updates see no dialog.
   */
  public void dismissCurrentProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}	  
	}
  
  /**
   * This opens ViewSingleFile with the same id_file this download was started for, then finishes
   * the download screen.
   */
  public void returnToFile() {
      Intent i = new Intent(getApplicationContext(), ViewSingleFile.class);
      Bundle bundle = new Bundle();
      bundle.putInt("id_file", file_id);
      i.putExtras(bundle);
      startActivity(i);
      finish();
	}
	
	public void displayMessage(String message) {
		// A null message shows no toast.
		if(message != null) {
			Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT).show();
		}
	}
}
