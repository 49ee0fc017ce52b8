/*
 * Feeds a DashClock extension from a count and text stored in the "dashExtension" preferences.
 * onInitialize reads the session ids once. Each onUpdateData publishes what is stored now and,
 * when both session ids are set, starts a thread that fetches news and stores it, so the fetched
 * data shows at the next update. The static helpers let other code overwrite, append to or clear
 * the stored values.
 */
package apps.cylario.fileboost;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import org.json.simple.JSONObject;

public class FileExtension extends DashClockExtension {
	
	public SharedPreferences mPrefs;
	/**
	 * "0" and "" are the values onInitialize falls back to without a session; they block the news
	 * fetch.
	 */
	String USER_ID="0";
	String USER_UID="";
	int num;
	String text;

	@Override
	protected void onInitialize(boolean isReconnect) {
		mPrefs = getSharedPreferences("dashExtension", MODE_PRIVATE);
		SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
		USER_ID = pref.getString("user_id", "0");
		USER_UID = pref.getString("user_uid", "");
	}

	@Override
	protected void onUpdateData(int reason) {
		// Get preference value.
		num = mPrefs.getInt("dashNum", 0);
		text = mPrefs.getString("dashText", "News from fileboost");

		// Fetch fresh news in the background for the next update
		if(!USER_ID.equals("0") && !USER_UID.equals("")){
			new Thread(new Runnable() {
				public void run() {
					String path = "get_extension_news.php";
					// The query is added to the base URL and path: user "5" with uid "ab" gives
					// "get_extension_news.php?user=5&uid=ab".
					String data = "?user=" + USER_ID + "&uid=" + USER_UID;
					String json = HttpHelper.URLCallStatic(HttpHelper.URL + path + data);
					if (!json.equals("")) {
						JSONObject jsonDades = HttpHelper.parse(json);
						if (!jsonDades.isEmpty()) {
							// Locals, so the update being built meanwhile keeps its own values.
							int num = Integer.parseInt(jsonDades.get("num").toString());
							String text = jsonDades.get("text").toString();
							// Save extension data
							setDashExtensionData(getBaseContext(), num, text);
						}
					}
				}
			}).start();
		}
		
		ExtensionData data = new ExtensionData();
        data.icon(R.drawable.fileboost_icon_white);
        data.clickIntent(new Intent(getBaseContext(), ViewFiles.class));
        
        try {
            String status;
            // Counts above 10 are capped in the status: 7 shows "7", 12 shows "10+".
            if (num<=10) status=""+num;
            else status="10+";
	                data.status(status);
	                data.expandedTitle(
	                        getResources().getQuantityString(
	                                R.plurals.extension_content_title,
	                                num,
	                                status
	                        )
	                );
	                data.expandedBody(text);
	                // A count below 1 hides the extension, so after a reset nothing is shown.
	                if(num<1) data.visible(false);
			        else data.visible(true);
        }
        catch (Exception e) {
              // On any failure the extension is shown with the exception's class as title, its
              // message as body and "ERROR" as status.
              data.visible(true)
                  .expandedTitle(e.getClass().getCanonicalName())
                  .expandedBody(e.getMessage())
                  .status("ERROR");
        }
        
        // Publish the extension data update.
        publishUpdate(data);
	}
	
	/**
	 * Replaces both stored values; the background fetch in onUpdateData calls this overload.
	 */
	public static void setDashExtensionData(Context context, int number, String text) {
		SharedPreferences dcp = context.getSharedPreferences("dashExtension", Context.MODE_PRIVATE);
		SharedPreferences.Editor dcpe = dcp.edit();
		dcpe.putInt("dashNum", number);
		dcpe.putString("dashText", text);
		dcpe.commit();
	}

	/**
	 * Adds one to the count and appends the text on a new line: count 2 with text "a" plus "b"
	 * gives 3 and "a\nb"; with no stored text the new text stands alone.
	 */
	public static void setDashExtensionData(Context context, String text) {
		SharedPreferences dcp = context.getSharedPreferences("dashExtension", Context.MODE_PRIVATE);
		SharedPreferences.Editor dcpe = dcp.edit();
		dcpe.putInt("dashNum", dcp.getInt("dashNum", 0) + 1);
		String s="";
		if (!dcp.getString("dashText", "").equals("")) {
			s=dcp.getString("dashText", "");
			s+="\n";
		}
		s+=text;
		dcpe.putString("dashText", s);
		dcpe.commit();
	}

	/**
	 * Sets the count to 0 and clears the text, which hides the extension at its next update.
	 */
	public static void resetDashExtensionData(Context context) {
		SharedPreferences dcp = context.getSharedPreferences("dashExtension", Context.MODE_PRIVATE);
		SharedPreferences.Editor dcpe = dcp.edit();
		dcpe.putInt("dashNum", 0);
		dcpe.putString("dashText", "");
		dcpe.commit();
	}
}
