package apps.cylario.fileboost;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.simple.JSONObject;

/**
 * Application state: the saved session, the pay version and the helpers every screen uses.
 */
public class MyApp extends Application {

	public static final int FREE_VERSION = 0;
	public static final int PRO_VERSION = 1;
	public static final int ULTIMATE_VERSION = 2;

	private static final String ANALYTICS_ID = "UA-00000000-0";
	private static final String FACEBOOK_APP_ID = "0";

	public int PAY_VERSION = FREE_VERSION;
	public String USER_ID = "", USER_UID = "", USER_NICK = "";
	public String versionName = "";
	public int num_visits = 0;

	public GoogleAnalyticsTracker tracker;
	public HttpHelper httpHelper;
	public ImageLoader imageLoader;
	public DisplayImageOptions loaderOptionsFile, loaderOptionsFriend;
	public Facebook facebook;
	public UPlayHelper uplayHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(ANALYTICS_ID, this);
		httpHelper = new HttpHelper(this);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		loaderOptionsFile = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		loaderOptionsFriend = new DisplayImageOptions.Builder().showStubImage(R.drawable.fellow2).cacheInMemory().cacheOnDisc().build();
		facebook = new Facebook(FACEBOOK_APP_ID);
		uplayHelper = new UPlayHelper(this);

		// One more visit each time the app starts
		SharedPreferences visits = getSharedPreferences("visits", MODE_PRIVATE);
		num_visits = visits.getInt("num_visits", 0) + 1;
		visits.edit().putInt("num_visits", num_visits).commit();

		recargar();
	}

	/**
	 * Reloads the saved session. A missing value stays the literal "", which HttpHelper takes for
	 * a logged-out user.
	 */
	public void recargar() {
		SharedPreferences pref = getSharedPreferences("session", MODE_PRIVATE);
		USER_ID = pref.getString("user_id", "");
		USER_UID = pref.getString("user_uid", "");
		USER_NICK = pref.getString("user_nick", "");
		// A plan whose expiry has passed is the free version again; -1 never expires.
		long expires = pref.getLong("pay_expires", -1);
		PAY_VERSION = pref.getInt("pay_version", FREE_VERSION);
		if (expires != -1 && expires < System.currentTimeMillis() / 1000)
			PAY_VERSION = FREE_VERSION;
	}

	public void savePayVersion(int type, long stamp) {
		SharedPreferences.Editor edit = getSharedPreferences("session", MODE_PRIVATE).edit();
		edit.putInt("pay_version", type);
		edit.putLong("pay_expires", stamp);
		edit.commit();
		recargar();
	}

	/**
	 * Asks the server for the user's nick and plan, in the background, and saves them.
	 */
	public void urlUserData() {
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = httpHelper.request("get_user_data.php", "");
				if (!json.isEmpty() && "0".equals(json.get("result").toString())) {
					getSharedPreferences("session", MODE_PRIVATE).edit().putString("user_nick", json.get("nick").toString()).commit();
					savePayVersion(Integer.parseInt(json.get("type").toString()), Long.parseLong(json.get("time").toString()));
				}
			}
		}).start();
	}

	public void clearUserData() {
		getSharedPreferences("session", MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("global_lists", MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("file_data", MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("files", MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("image_data", MODE_PRIVATE).edit().clear().commit();
		recargar();
	}

	public TextView emptyListText(int idText) {
		TextView text = new TextView(this);
		text.setText(idText);
		return text;
	}
}
