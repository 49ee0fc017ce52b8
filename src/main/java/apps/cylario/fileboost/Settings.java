/*
 * Runs the settings screen of the app. It persists the list order and thumbnail choice in the
 * "settings" preferences and restores and saves the Facebook token in the "facebook" preferences.
 * It handles Facebook and Google sign-in, promo codes, cache clearing and logout. Network calls
 * run on plain worker threads, and every view change is posted back through runOnUiThread. The
 * shared field result holds the last server reply code. Leaving the screen always starts
 * ViewFiles, Register or Account and then calls finish.
 */
package apps.cylario.fileboost;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class Settings extends GPlusActivity {

  /**
   * Holds the "facebook" preferences opened in onCreate; facebookRegister writes the new token
   * into this same file, so onCreate must run before any authorize callback.
   */
  private SharedPreferences mPrefs;
  /**
   * result is written by whichever worker thread last parsed a reply (promo, Facebook or Google
   * join) and is read again in onConnectedGPlus.
   */
  Button facebookButton; SignInButton googleButton; String result;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.empty, menu);
    return super.onCreateOptionsMenu(menu);
  }

  LinearLayout loading, promo_screen;
  /**
   * Preferences file "settings": keys "list_order" ("rel", "upl" or "exp") and "show_thumbnails".
   */
  SharedPreferences pref_settings;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    loading = (LinearLayout) findViewById(R.id.loading_screen);
    promo_screen = (LinearLayout) findViewById(R.id.code_screen);
    pref_settings = getSharedPreferences("settings", MODE_PRIVATE);
    // Defaults to true, so after the cache is cleared the thumbnail box comes back checked.
    show_thumbs = pref_settings.getBoolean("show_thumbnails", true);

    // Restore preferences
    mPrefs = getSharedPreferences("facebook", MODE_PRIVATE);
    // null token and 0 expiry are the "absent" values, matching what the logout button writes, so
    // a logged-out state is never pushed into appState.facebook.
    String access_token = mPrefs.getString("access_token", null);
    long expires = mPrefs.getLong("access_expires", 0);
    if(access_token != null) {
      appState.facebook.setAccessToken(access_token);
    }
    if(expires != 0) {
      appState.facebook.setAccessExpires(expires);
    }

    facebookButton = (Button) findViewById(R.id.facebook);
    facebookButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // access_token is the value read when onCreate ran, so a token saved later by
        // facebookRegister switches this button to posting only once the activity is created
        // again.
        if(access_token == null) {
          facebookRegister();
        } else {
          facebookButton.setText(R.string.post_on_facebook);
          Bundle parameters = new Bundle();
          parameters.putString("message", "I am using fileBoost and it rocks!");
          // Opens the "stream.publish" dialog with a preset message; all four listener callbacks
          // are empty, so the outcome is neither shown nor stored.
          appState.facebook.dialog(Settings.this, "stream.publish", parameters, new Facebook.DialogListener() {
            public void onComplete(Bundle values) {}
            public void onFacebookError(FacebookError error) {}
            public void onError(DialogError e) {}
            public void onCancel() {}
          });
        }
      }
    });

    googleButton = (SignInButton) findViewById(R.id.sign_in_button);
    googleButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Uses fields inherited from GPlusActivity: with no pending failure it shows progress and
        // connects; with one it launches its resolution under REQUEST_CODE_RESOLVE_ERR.
        if (!mPlusClient.isConnected()) {
          if (mConnectionResult == null) {
            mConnectionProgressDialog.show();
            mPlusClient.connect();
          } else {
            try {
              mConnectionResult.startResolutionForResult(Settings.this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
              // If the resolution intent can't be sent, the stale failure is dropped and a fresh
              // connect is tried.
              mConnectionResult = null;
              mPlusClient.connect();
            }
          }
        }
      }
    });

    Button logout = (Button) findViewById(R.id.logout);
    logout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Overwrites rather than removes the Facebook keys; null and 0 are the values onCreate
        // skips.
        appState.clearUserData();
        SharedPreferences mPrefs = getSharedPreferences("facebook", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", null);
        editor.putLong("access_expires", 0);
        editor.commit();

        Intent i = new Intent(getApplicationContext(), Register.class);
        startActivity(i);
        finish();
      }
    });

    order_rel = (Button) findViewById(R.id.order_rel);
    order_rel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SharedPreferences.Editor edit = pref_settings.edit();
        // Each order button commits its key first and then repaints the three buttons, so the
        // stored choice and the highlight stay in step.
        edit.putString("list_order", "rel");
        edit.commit();
        higlightButton(1);
      }
    });
    order_upl = (Button) findViewById(R.id.order_upl);
    order_upl.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SharedPreferences.Editor edit = pref_settings.edit();
        edit.putString("list_order", "upl");
        edit.commit();
        higlightButton(2);
      }
    });
    order_exp = (Button) findViewById(R.id.order_exp);
    order_exp.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        SharedPreferences.Editor edit = pref_settings.edit();
        edit.putString("list_order", "exp");
        edit.commit();
        higlightButton(3);
      }
    });
    // Any stored value other than "upl" or "exp", including the default, highlights the "rel"
    // button.
    String list_order = pref_settings.getString("list_order", "rel");
    if("upl".equals(list_order)) {
      higlightButton(2);
    } else if("exp".equals(list_order)) {
      higlightButton(3);
    } else {
      higlightButton(1);
    }

    Button clear_cache = (Button) findViewById(R.id.clear_cache);
    clear_cache.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Wipes five preference files, including "settings", so list order and thumbnails fall
        // back to "rel" and true; the "facebook" file is left alone, so the saved token survives.
        SharedPreferences delPrefs = getSharedPreferences("image_data", MODE_PRIVATE);
        SharedPreferences.Editor pe = delPrefs.edit();
        pe.clear(); pe.commit();
        delPrefs = getSharedPreferences("files", MODE_PRIVATE);
        pe = delPrefs.edit();
        pe.clear(); pe.commit();
        delPrefs = getSharedPreferences("file_data", MODE_PRIVATE);
        pe = delPrefs.edit();
        pe.clear(); pe.commit();
        delPrefs = getSharedPreferences("settings", MODE_PRIVATE);
        pe = delPrefs.edit();
        pe.clear(); pe.commit();
        delPrefs = getSharedPreferences("global_lists", MODE_PRIVATE);
        pe = delPrefs.edit();
        pe.clear(); pe.commit();

        Intent i = new Intent(getApplicationContext(), ViewFiles.class);
        startActivity(i);
        finish();
      }
    });

    Button promo = (Button) findViewById(R.id.promo);
    promo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        promo_screen.setVisibility(View.VISIBLE);
      }
    });

    Button account = (Button) findViewById(R.id.account);
    account.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(getApplicationContext(), Account.class);
        startActivity(i);
        finish();
      }
    });

    Button promo_send = (Button) findViewById(R.id.send);
    promo_send.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The spinner and loading overlay are cleared only in the branch that handles a non-empty
        // response.
        getActionBarHelper().setRefreshActionItemState(true);
        loading.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
          public void run() {
            EditText pr = (EditText) findViewById(R.id.code);
            String value = pr.getText().toString();
            String path = "user_promo_code.php";
            // query carries the raw code and data the URL-encoded one; both go to
            // httpHelper.request.
            String data = ""; String query = "code="+value;
            try {
              data = "code="+URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
              e1.printStackTrace();
            }
            JSONObject json = appState.httpHelper.request(path, data, query);
            if(!json.isEmpty()) {
              result = json.get("result").toString();
              // A result below 1 is success here: the reply's "type" and "time" are parsed as int
              // and long and passed to appState.savePayVersion; any other result shows the 1501
              // message.
              if(Integer.parseInt(result) < 1) {
                if(json.get("type") == null) return;
                int upgrade = (Integer.parseInt(json.get("type").toString()));
                long stamp = (Long.parseLong(json.get("time").toString()));
                appState.savePayVersion(upgrade, stamp);
                runOnUiThread(new Runnable() {
                  public void run() {
                    Toast toast = Toast.makeText(getBaseContext(), R.string.promo_ok, Toast.LENGTH_LONG);
                    toast.show();
                  }
                });
              } else {
                runOnUiThread(new Runnable() {
                  public void run() {
                    Toast toast = Toast.makeText(getBaseContext(), R.string.error_code_1501, Toast.LENGTH_LONG);
                    toast.show();
                  }
                });
              }
              runOnUiThread(new Runnable() {
                public void run() {
                  getActionBarHelper().setRefreshActionItemState(false);
                  loading.setVisibility(View.GONE);
                  promo_screen.setVisibility(View.GONE);
                }
              });
            }
          }
        }).start();
      }
    });

    Button promo_cancel = (Button) findViewById(R.id.cancel);
    promo_cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        promo_screen.setVisibility(View.GONE);
      }
    });

    CheckBox cb = (CheckBox) findViewById(R.id.show_thumb_check);
    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor pref_edit = pref_settings.edit();
        pref_edit.putBoolean("show_thumbnails", isChecked);
        pref_edit.commit();
      }
    });
    // Called after the listener is attached, so checking the box re-commits true; when the stored
    // value is false the box keeps its layout default.
    if(show_thumbs) {
      cb.setChecked(true);
    }

    // Page view tracking
    appState.tracker.trackPageView("/Settings");
    appState.tracker.dispatch();
  }

  /**
   * Back starts ViewFiles and finishes this screen, then still passes the key on to the
   * superclass.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Intent i = new Intent(this, ViewFiles.class);
      startActivity(i);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button and the empty_back item lead to the same place: ViewFiles starts and this
    // activity finishes.
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent i = new Intent(this, ViewFiles.class);
        startActivity(i);
        finish();
      break;
      case R.id.empty_back:
        i = new Intent(this, ViewFiles.class);
        startActivity(i);
        finish();
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Asks for the "email" permission. On success it saves the token and expiry into mPrefs, then on
   * a worker thread loads the "me" profile and passes it to sendRegisterFB; SDK errors become the
   * 1601 message, and cancel does nothing.
   */
  public void facebookRegister() {
    appState.facebook.authorize(this, new String[] {"email"}, new Facebook.DialogListener() {
      public void onComplete(Bundle values) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("access_token", appState.facebook.getAccessToken());
        editor.putLong("access_expires", appState.facebook.getAccessExpires());
        editor.commit();
        new Thread(new Runnable() {
          public void run() {
            // Starts as an empty object so that a failed request still reaches the id check and
            // reports 1601 instead of using stale data.
            JSONObject jo = new JSONObject();
            try {
              jo = HttpHelper.parse(appState.facebook.request("me"));
            } catch (MalformedURLException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (jo.get("id") == null) {
              setErrorText("1601", "");
              return;
            }
            // Concatenating with "" turns a missing username or email into the text "null" rather
            // than a null reference.
            String name = "" + jo.get("username");
            String mail = "" + jo.get("email");
            long fid = Long.parseLong("" + jo.get("id"));
            // The password is the first 10 characters of SupportFB.encryptMD5 applied to username
            // followed by the numeric id.
            String pass = SupportFB.encryptMD5(jo.get("username") + "" + fid).substring(0, 10);
            String image = "http://graph.facebook.com/" + fid + "/picture";
            sendRegisterFB(name, mail, pass, fid, image);
          }
        }).start();
      }
      public void onFacebookError(FacebookError error) {
        setErrorText("1601", error.getMessage());
      }
      public void onError(DialogError e) {
        setErrorText("1601", e.getMessage());
      }
      public void onCancel() {}
    });
  }

  /**
   * Runs on the worker thread from facebookRegister. A "0" result hides the Facebook button, calls
   * appState.recargar, records the join page view and moves to ViewFiles; any other code goes to
   * setErrorText. An empty reply does nothing.
   */
  private void sendRegisterFB(String name, String mail, String pass, long fid, String image) {
    String path = "join_facebook.php";
    String query = "fid="+fid+"&img="+image;
    JSONObject json = appState.httpHelper.request(path, query);
    if(!json.isEmpty()) {
      result = json.get("result").toString();
      if(result.equals("0")) {
        runOnUiThread(new Runnable() {
          public void run() {
            facebookButton.setVisibility(View.GONE);
          }
        });
        appState.recargar();
        appState.tracker.trackPageView("/join-facebook-OK");
        appState.tracker.dispatch();

        Intent i = new Intent(this, ViewFiles.class);
        startActivity(i);
        finish();
      } else {
        // result is passed as the error code and "conection" only as the logged detail.
        setErrorText(result, "conection");
      }
      runOnUiThread(new Runnable() {
        public void run() {
          getActionBarHelper().setRefreshActionItemState(false);
          loading.setVisibility(View.GONE);
        }
      });
    }
  }

  @Override
  public void onConnectedGPlus(Bundle b) {
    new Thread(new Runnable() {
      public void run() {
        String mail = mPlusClient.getAccountName();
        // Fallback name: the part of the account name before "@"
        String name = mPlusClient.getAccountName().substring(0, mPlusClient.getAccountName().indexOf("@"));
        String image = ""; String gid = "";
        // Without a current person the name stays the account-name prefix, and image and gid stay
        // empty strings.
        if(mPlusClient.getCurrentPerson() != null) {
          name =  mPlusClient.getCurrentPerson().getDisplayName();
          image = mPlusClient.getCurrentPerson().getImage().getUrl();
          gid = mPlusClient.getCurrentPerson().getId();
        }
        String pass = SupportFB.encryptMD5(name).substring(0, 10);
        // The "null" text check mirrors values built by string concatenation; a missing mail shows
        // an error keyed by the current result field.
        if (mail != null && !mail.equals("null")) {
          sendRegisterGP(name, mail, pass, gid, image);
        } else {
          runOnUiThread(new Runnable() {
            public void run() {
              setErrorText(result, "1601");
            }
          });
        }
      }
    }).start();
    googleButton.setVisibility(View.GONE);
  }


  @Override
  public void onDisconnectedGPlus() {}


  /**
   * Same flow as sendRegisterFB with "join_google.php" and the Google id; success hides the Google
   * button instead of the Facebook one.
   */
  private void sendRegisterGP(String name, String mail, String pass, String gid, String image) {
    String path = "join_google.php";
    String query = "gid="+gid+"&img="+image;
    JSONObject json = appState.httpHelper.request(path, query);
    if (!json.isEmpty()) {
      result = json.get("result").toString();
      if(result.equals("0")) {
        runOnUiThread(new Runnable() {
          public void run() {
            googleButton.setVisibility(View.GONE);
          }
        });
        appState.recargar();
        appState.tracker.trackPageView("/join-google-OK");
        appState.tracker.dispatch();

        Intent i = new Intent(this, ViewFiles.class);
        startActivity(i);
        finish();
      } else {
        setErrorText(result, "conection");
      }
      runOnUiThread(new Runnable() {
        public void run() {
          getActionBarHelper().setRefreshActionItemState(false);
          loading.setVisibility(View.GONE);
        }
      });
    }
  }

  /**
   * Can be called from any thread because the toast is posted with runOnUiThread. "1601" and "201"
   * map to string resources; any other code, such as "500", is shown as "Error (500)". extras is
   * only written to standard error.
   */
  private void setErrorText(String result, final String extras) {
    String text;
    if(result.equals("1601")) {
      text = getResources().getString(R.string.error_code_1601);
    } else if(result.equals("201")) {
      text = getResources().getString(R.string.error_code_201);
    } else {
      text = "Error ("+result+")";
    }
    // Copied into a final local so the anonymous Runnable can capture it.
    final String finaltext = text;
    System.err.println("AAAAAAAAAAAAAA=> ERROR! " + extras);
    runOnUiThread(new Runnable() {
      public void run() {
        Toast toast = Toast.makeText(getBaseContext(), finaltext, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  Button order_rel, order_upl, order_exp;
  /**
   * Resets all three order buttons to the dark-on-transparent style, then restyles only the chosen
   * one: 1 is rel, 2 is upl and 3 is exp. Any other number leaves none highlighted. The three
   * button fields must be assigned before the first call, as onCreate does.
   */
  private void higlightButton(int option){
    int text_color = getResources().getColor(R.color.dark_back);
    int background = getResources().getColor(R.color.transparent);
    order_rel.setTextColor(text_color); order_rel.setBackgroundColor(background);
    order_upl.setTextColor(text_color); order_upl.setBackgroundColor(background);
    order_exp.setTextColor(text_color); order_exp.setBackgroundColor(background);
    // Highlight the selected button //
    text_color = getResources().getColor(R.color.white);
    // background now holds a drawable resource id rather than a colour, hence
    // setBackgroundResource below.
    background = R.drawable.button_new;
    switch(option) {
      case 1:
        order_rel.setTextColor(text_color);
        order_rel.setBackgroundResource(background);
      break;
      case 2:
        order_upl.setTextColor(text_color);
        order_upl.setBackgroundResource(background);
      break;
      case 3:
        order_exp.setTextColor(text_color);
        order_exp.setBackgroundResource(background);
      break;
    }
  }

  /**
   * Copied from the "show_thumbnails" preference in onCreate and used only to set the checkbox's
   * starting state.
   */
  boolean show_thumbs;


}
