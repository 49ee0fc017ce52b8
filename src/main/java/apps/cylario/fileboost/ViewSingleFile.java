/*
 * Shows one shared file's details, preview and actions for the file whose id arrives in the
 * "id_file" extra. Details come from the "file_data" preferences cache when present; otherwise a
 * background thread asks the server through get_file_data.php, fills the views through
 * runOnUiThread, caches the formatted strings and then builds the preview. The preview depends on
 * the name's extension: images are fetched once and kept encoded in "image_data", text types are
 * loaded as text, and anything else gets an icon. The fields download_url, name, is_private and
 * is_system are written by those threads and read by the click and menu handlers, so download and
 * export must cope with them not being set yet. A local path stored under "files" decides whether
 * tapping the file opens it or downloads it.
 */
package apps.cylario.fileboost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.actionbarcompat.ActionBarActivity;

import java.io.File;
import java.util.Locale;

import org.json.simple.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewSingleFile extends ActionBarActivity {
	
	// Declare Variables
	ImageView 				imagePrewiew,
							image_close_fll,
							image_open_fll;
	/**
	 * fullImage shows the same bitmap as the preview, but inside fullContainer with zoom; vPrivate
	 * is the marker made visible for private files.
	 */
	ImageView  				fullImage,
							vPrivate;
	
	TextView 				vDescription,
							vUploader,
							vExpiration,
							vNumComments,
							vSize;

	/**
	 * download_url stays null until the details arrive from cache or server; file_name is the
	 * local path read from the "files" preferences, empty when no download was recorded; name
	 * drives the title, the preview type and the extras passed on.
	 */
	String 					download_url,
							file_name,
							name;

	RelativeLayout 			fullContainer,
							globalContainer;
	
	LinearLayout			text_recipient;
	
	PhotoViewAttacher 		imageAtaccher;
	

	File 					file;

	/**
	 * Prefix for every cache key of this file, e.g. id 42 gives "42_uploader", "42_file_set" and
	 * "42_file_image".
	 */
	int 					id_file;
	
	/**
	 * fullScreenOn mirrors whether fullContainer is visible, so the back key can close it instead
	 * of leaving the screen.
	 */
	boolean 				is_private = false,
							is_system,
							fullScreenOn = false;
	
	// Global application object
	MyApp appState;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.file, menu);
		return super.onCreateOptionsMenu(menu);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setFileData runs before file_name is read, but nothing here uses file_name until the
		// user taps, which can only happen after onCreate returns.
		super.onCreate(savedInstanceState);

		// Get the view from single_file.xml
		setContentView(R.layout.single_file);
		
		// get application object
		appState = ((MyApp) getApplicationContext());
		
		// Retrive data from previous Activity
		Intent exintent = getIntent();
		Bundle extras = exintent.getExtras();
		// Bundle.getInt gives 0 when the extra is absent, so a missing id is treated as file 0.
		id_file = extras.getInt("id_file");
		
		vUploader = (TextView) findViewById(R.id.fileUploader);
		vExpiration = (TextView) findViewById(R.id.fileExpiration);
		vDescription = (TextView) findViewById(R.id.fileDescription);
		vNumComments = (TextView) findViewById(R.id.fileComments);

		vPrivate = (ImageView) findViewById(R.id.is_private);
		vSize = (TextView) findViewById(R.id.fileSize);
		imagePrewiew = (ImageView) findViewById(R.id.downloadImage);
		fullImage = (ImageView) findViewById(R.id.fullImage);

		fullContainer = (RelativeLayout) findViewById(R.id.fullImageContainer);
		// The attacher wraps fullImage for pinch zoom; it must exist before setImage, which calls
		// update on it after swapping the bitmap.
		imageAtaccher = new PhotoViewAttacher(fullImage);
		
		globalContainer = (RelativeLayout) findViewById(R.id.fileContainer);
		
		// Capture button clicks
		globalContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty stored path means no local copy is known, so the tap starts a download;
				// otherwise the stored file is opened.
				if(file_name.equals("")) {
					download();
				} else {
					openFile();					
				}
			}
		});
		
		image_close_fll = (ImageView) findViewById(R.id.close_fullscreen);
		
		image_close_fll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fullContainer.setVisibility(View.GONE);
				fullScreenOn = false;
			}
		});
		
		image_open_fll = (ImageView) findViewById(R.id.full_image_open);
		
		image_open_fll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fullContainer.setVisibility(View.VISIBLE);
				fullScreenOn = true;
			}
		});
		
		// open comments
		vNumComments.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Comments.class);
				Bundle bundle = new Bundle();
				
				// name is whatever the detail load has set so far, which may still be null if the
				// server has not answered.
				bundle.putString("name", name);
				bundle.putInt("id_file", id_file);
				
				i.putExtras(bundle);
				startActivity(i);
				finish();
				
			}
		});
		
		text_recipient = (LinearLayout) findViewById(R.id.text_container);
		text_recipient.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.entrey_scale));

		// Get file information
		setFileData();

		// set file name for open file event
		
		SharedPreferences pref = getSharedPreferences("files", MODE_PRIVATE);
		// Key "file_" plus the id, e.g. "file_42", holds the downloaded file's local path; the
		// default "" marks no download.
		file_name = pref.getString("file_"+id_file, "");
		
		if(!file_name.equals(""))
			file = new File(file_name);
			
		// The hint switches to "click to open" only when a local path exists, matching what the
		// container's click handler will do.
		if(!file_name.equals("")) {
			((TextView) findViewById(R.id.fileHint)).setText(R.string.click_to_open);
		}
			
		// send screenview
		
		appState.tracker.trackPageView("/ViewSingleFile");	
		appState.tracker.dispatch();
		
		FileExtension.resetDashExtensionData(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // While the zoomed image is shown, back only hides it and consumes the key.
	        if(fullScreenOn) {
	        	fullContainer.setVisibility(View.GONE);
	        	fullScreenOn = false;
	        	return true;
	        } else {
		        // Otherwise back always returns to the file list and finishes this screen before
		        // passing the key on.
		        Intent i = new Intent(this, ViewFiles.class);
		    	startActivity(i);
		    	finish();
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	// set View's Data, from the cache if present, otherwise from the server
	public void setFileData() {
		// Set only when the server fetch is started, so the comment-count refresh below runs just
		// after a cache hit.
		boolean checking = false;
		
		final SharedPreferences pref = getSharedPreferences("file_data", MODE_PRIVATE);
		// This flag is written only after a successful server answer with a non-empty uploader, so
		// a cache hit means all fields below were stored together.
		Boolean isSet = pref.getBoolean(id_file+"_file_set", false);

		if(isSet) {
			String uploader = pref.getString(id_file+"_uploader", "0");
			download_url = pref.getString(id_file+"_download_url", "0");
			String expires = pref.getString(id_file+"_expires", "");
			String comment = pref.getString(id_file+"_comment", "");
			String num_comments = pref.getString(id_file+"_num_comments", "");
			String size = pref.getString(id_file+"_size", "");
			is_private = pref.getBoolean(id_file+"_is_private", false);
			name = pref.getString(id_file+"_name", "");
			// A missing entry defaults to true, which keeps the comments section hidden.
			is_system = pref.getBoolean(id_file+"_is_system", true);

			setTitle(name);
			((TextView) findViewById(R.id.fileName)).setText(name);

			if(!is_system) {
				((RelativeLayout) findViewById(R.id.fileCommentsContainer)).setVisibility(View.VISIBLE);				
			}

			vUploader.setText(uploader);
			// The cached expiry is already the formatted text produced by SupportFB.getTimeFuture,
			// so it is shown as is.
			vExpiration.setText(getResources().getString(R.string.expires_in) + ": " + expires);
			vDescription.setText(comment);
			vNumComments.setText(num_comments);
			vSize.setText(size);

			if(is_private) {
				vPrivate.setVisibility(View.VISIBLE);
			}
			
			// setPreviewImage
			updatePreview();

		} else {
			checking = true;
			
			// The request runs off the UI thread; every view change from here is posted back with
			// runOnUiThread.
			new Thread(new Runnable() {
			    public void run() {
			    	
			    	// download php data
					String path = "get_file_data.php";
					String query = "id_f=" + id_file;
					JSONObject json = appState.httpHelper.request(path, query);
					
					// An empty JSON object is treated as a timeout and only a toast is shown.
					if(!json.isEmpty()) {
						
						// Only a result of "0" fills the screen; any other result leaves the views
						// blank without a message.
						if(json.get("result").toString().equals("0")) {
	
							final String uploader = json.get("uploader").toString();
							// expires and size are formatted here, before both display and
							// caching, so the cached path never formats them again.
							final String expires = SupportFB.getTimeFuture(json.get("expires").toString());
							final String comment = json.get("comment").toString();
							final String num_comments = json.get("num_comments").toString();
							final String size = SupportFB.formatSize(json.get("size").toString());
							
							download_url = json.get("url").toString();
							name = json.get("name").toString();
							
							// Flags arrive as strings; only "1" counts as true, anything else as
							// false.
							if(json.get("is_system").toString().equals("1")) {
								is_system = true;
							} else {
								is_system = false;
							}
							
							if(json.get("is_private").toString().equals("1")) {
								is_private = true;
							} else {
								is_private = false;
							}
							
							// The fields set above are read inside this runnable, after the worker
							// has written them.
							runOnUiThread(new Runnable() {
								public void run() {
	
									vUploader.setText(uploader);
									vExpiration.setText(getResources().getString(R.string.expires_in) + ": " + expires);
									vDescription.setText(comment);
									vNumComments.setText(num_comments);
									vSize.setText(size);
									
									if(is_private) {
										vPrivate.setVisibility(View.VISIBLE);
									}
									
									setTitle(name);
									((TextView) findViewById(R.id.fileName)).setText(name);
									
									if(!is_system) {
										((RelativeLayout) findViewById(R.id.fileCommentsContainer)).setVisibility(View.VISIBLE);				
									}
								}
							});
							
							// Caching happens even while the UI update is still queued; both use
							// the same local values.
							SharedPreferences.Editor pref_edit = pref.edit();
							
							// An empty uploader is taken as incomplete data, so nothing is cached
							// and the next visit asks the server again.
							if(!uploader.equals("")) {
								pref_edit.putString(id_file+"_download_url", download_url);
								pref_edit.putString(id_file+"_uploader", uploader);
								pref_edit.putString(id_file+"_expires", expires);
								pref_edit.putString(id_file+"_comment", comment);
								pref_edit.putString(id_file+"_num_comments", num_comments);
								pref_edit.putString(id_file+"_size", size);
								pref_edit.putBoolean(id_file+"_is_private", is_private);
								pref_edit.putBoolean(id_file+"_file_set", true);
								pref_edit.putString(id_file+"_name", name);
								pref_edit.putBoolean(id_file+"_is_system", is_system);
								pref_edit.commit();
							}
							
							// setPreviewImage
							updatePreview();
	
						}
						
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getBaseContext(), getResources().getString(R.string.exception_timeout), Toast.LENGTH_LONG).show();
							}
						});
					}
			    }
			}).start();
			
		}
		
		// refresh the comment count when the data came from the cache
		if(!checking) {
			// The cached count may be stale, so the server is asked again and only num_comments is
			// refreshed in the view and the cache.
			new Thread(new Runnable() {
			    public void run() {
			    	
			    	// download php data
					String path = "get_file_data.php";
					String query = "id_f=" + id_file;
					JSONObject json = appState.httpHelper.request(path, query);

					// The null check guards toString, since the answer may lack num_comments even
					// when result is "0".
					if(!json.isEmpty() && json.get("result").toString().equals("0") && json.get("num_comments") != null) {
	
						final String num_comments = json.get("num_comments").toString();
						
						runOnUiThread(new Runnable() {
							public void run() {
								vNumComments.setText(num_comments);
							}
						});
						
						SharedPreferences.Editor pref_edit = pref.edit();
						
						// An empty count never overwrites the cached one.
						if(!num_comments.equals("")) {
							pref_edit.putString(id_file+"_num_comments", num_comments);
							pref_edit.commit();
						}
					}
			    }
			}).start();
		}	
	}
	
	/**
	 * Can run on the UI thread, after a cache hit, or on the worker thread, after a server answer;
	 * that is why every branch changes views only through runOnUiThread.
	 */
	public void updatePreview() {
		// get file extension
		String ext = SupportFB.getExtension(name.toLowerCase(Locale.ENGLISH));
		
		// The extension is matched in lower case, so "Photo.JPG" gives "jpg" and takes the image
		// branch.
		if (ext.equals("jpg") || ext.equals("jpeg")
				 || ext.equals("png") || ext.equals("bmp")
				 || ext.equals("gif")) {
			
			new Thread(new Runnable() {
			    public void run() {
			    	// The preview is the download URL plus "&p=1", e.g. "...?f=9" becomes
			    	// "...?f=9&p=1".
			    	final String previewUrl = download_url + "&p=1";
					
					// Check preference image
					SharedPreferences image_pref = getSharedPreferences("image_data", MODE_PRIVATE);
					Boolean isSet = image_pref.getBoolean(id_file+"_file_image_set", false);
					
					// The image is fetched from the network only once per file; afterwards the
					// encoded string from "image_data" is reused.
					if(!isSet) {
						
						Drawable image = appState.httpHelper.httpDrawable(previewUrl);
						
						if(image != null) {
							// transform Drawable to long string
							String encoded = SupportFB.drawableToString(image);
							
							// set Preference file
							SharedPreferences.Editor pref_edit = image_pref.edit();
							// Both keys are committed together so the set flag never points at a
							// missing image; a null download stores nothing and leaves the loading
							// hint visible.
							pref_edit.putString(id_file+"_file_image", encoded);
							pref_edit.putBoolean(id_file+"_file_image_set", true);
							pref_edit.commit();
							
							setImage(encoded);
						}
					} else {
						// get Preference file
						String image = image_pref.getString(id_file+"_file_image", "");
						setImage(image);
					}

			    }
			}).start();
			
		} else if (ext.equals("sql") || ext.equals("txt") 
				 || ext.equals("java") || ext.equals("php")) {
			new Thread(new Runnable() {
			    public void run() {
			    	// Text types are fetched in full from the download URL itself, not a preview
			    	// URL, and are never cached.
			    	final String text = appState.httpHelper.httpText(download_url);

					runOnUiThread(new Runnable() {
						public void run() {
							// Shortcut
							TextView txtView = (TextView) findViewById(R.id.downloadText);
							txtView.setText(text);

							hideLoadingPreview();

							// First content
							((View) txtView.getParent()).setVisibility(View.VISIBLE);
						}
					});
			    }
			}).start();
		} else {
			// Other extensions get a fixed icon chosen by SupportFB.getExtensionDrawable; no
			// network call is made.
			final int idRes = SupportFB.getExtensionDrawable(ext);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView fileView = (ImageView) findViewById(R.id.genericImage);
					fileView.setImageResource(idRes);
					
					LinearLayout fileViewC = (LinearLayout) findViewById(R.id.genericImageContainer);
					hideLoadingPreview();
					fileViewC.setVisibility(View.VISIBLE);	
				}
			});
			
		}
	}
	
	private void setImage(String encoded) {
		// An empty string, for example a missing cache entry, leaves the loading hint in place.
		if(!"".equals(encoded)) {
			final String tEncoded = encoded;
			
			runOnUiThread(new Runnable() {
				public void run() {
					Bitmap bm = SupportFB.StringToBitmap(tEncoded);
					imagePrewiew.setImageBitmap(bm);
					fullImage.setImageBitmap(bm);
					
					hideLoadingPreview();
					
					// First content
					imagePrewiew.setVisibility(View.VISIBLE);
					
					// Lets the zoom handling pick up the bitmap that fullImage just received.
					imageAtaccher.update();
					
					// The full-screen button appears only once an image exists to show.
					image_open_fll.setVisibility(View.VISIBLE);
				}
			});
		}		
	}
	
	/**
	 * Asks for confirmation; the dialog cannot be dismissed by back or an outside tap, only by its
	 * two buttons.
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_delete_file);
		    builder.setCancelable(false)
		    
		           .setPositiveButton(R.string.dialog_delete_yes, new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
							// remove the file and return to the file list
							final String path = "remove_file.php";
							// Note the key here is "file", while the detail request uses "id_f".
							final String query = "file=" + id_file;
							// The response is not checked. The screen returns to the file list
							// either way, once the request, made off the UI thread, is answered.
							new Thread(new Runnable() {
								public void run() {
									appState.httpHelper.request(path, query);
		    
									Intent i = new Intent(getApplicationContext(), ViewFiles.class);
									startActivity(i);
									
									finish();
								}
							}).start();
		               }
		           })
		           
		           .setNegativeButton(R.string.dialog_delete_no, new DialogInterface.OnClickListener() {
		               
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	
	private void download() {
		// download_url is null until the details load, so an early tap only shows a "please wait"
		// toast.
		if(download_url != null && !download_url.equals("")) {
			appState.tracker.trackPageView("/ViewSingleFile-Download");	
			appState.tracker.dispatch();
			
			// redirect to download
			Intent i = new Intent(getApplicationContext(), AndroidFileDownloader.class);
			Bundle bundle = new Bundle();
			
			bundle.putString("name", name);
			bundle.putString("download_url", download_url);
			// The downloader gets the name, URL and id; this screen then finishes.
			bundle.putInt("id_file", id_file);
			
			i.putExtras(bundle);
			
			startActivity(i);
			finish();
		} else {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.wait_download), Toast.LENGTH_LONG).show();
		}
	}
	
	private void openFile() {
		
		// Built from the stored path each time, so the open reflects the current preference value.
		File file = new File(file_name);

		MimeTypeMap map = MimeTypeMap.getSingleton();
		
		String ext = SupportFB.getExtension(file.getName());
		
		// MimeTypeMap maps the bare extension, e.g. "pdf" to "application/pdf"; unknown extensions
		// give null.
		String type = map.getMimeTypeFromExtension(ext);

		// The wildcard type lets the system offer any app when no type is known.
		if (type == null)
		    type = "*/*";
		
		// mp3 is forced to "audio/mpeg" regardless of the map's answer.
		if (ext.equals("mp3"))
			type = "audio/mpeg";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file URI pointing at the stored path is handed to whatever app accepts ACTION_VIEW for
		// that type.
		Uri data = Uri.fromFile(file);

		intent.setDataAndType(data, type);

		startActivity(intent);
		// send open event
		appState.tracker.trackPageView("/ViewSingleFile-Open");	
		appState.tracker.dispatch();
	}
	
	private void hideLoadingPreview() {
		((TextView) findViewById(R.id.loadingPreview)).setVisibility(View.GONE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each case acts first; all of them then reach the superclass call below.
		switch (item.getItemId()) {
		
			case android.R.id.home:
				// back
				Intent i = new Intent(this, ViewFiles.class);
				startActivity(i);	
				finish();
				break;
				
		case R.id.file_open_file:
			
			if("".equals(file_name))
				Toast.makeText(this, R.string.download_first, Toast.LENGTH_LONG).show();
			else
				openFile();
			
			break;
		
		case R.id.file_download_file:
			
			download();
			
			break;
			
		case R.id.file_share_file:
			
			Intent j = new Intent(this, FileAddFriends.class);
			Bundle bundle = new Bundle();
			
			bundle.putInt("id_file", id_file);
			
			j.putExtras(bundle);
			startActivity(j);
			
			finish();
			
			break;
			
		case R.id.file_export_file:
			// Export needs the URL loaded and is refused for private files, so their link is never
			// sent to other apps.
			if(download_url != null && !download_url.equals("")) {
				if(!is_private) {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					String shareBody = "Check this file! \n " + download_url;

					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Fileboosted!");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

					startActivity(Intent.createChooser(sharingIntent, "Share File"));
				} else {
					Toast.makeText(getBaseContext(), R.string.private_no_export, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.wait_download), Toast.LENGTH_LONG).show();
			}
			
			break;
			
		case R.id.file_discard_file:
			
			delete();
						
		default:
			break;
		}
		
		// Passing the item on lets the superclass handle its own items, including the home action.
		return super.onOptionsItemSelected(item);
	}
	
}
