// The host's part for `bash stubs/host/start`: Robolectric stands in for Android (launcher, GCM, DashClock).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

import apps.cylario.fileboost.HttpHelper;
import server.FileBoostServer;

/** Runs the app as a user would: `-Dhost.mode=` (first screen), `push` (with `-Dhost.message`) or `dashclock`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	final Context app = RuntimeEnvironment.getApplication();
	final PackageManager pm = app.getPackageManager();

	@Test
	public void start() throws Exception {
		FileBoostServer server = new FileBoostServer(0);
		server.start();
		HttpHelper.URL = server.url();
		try {
			String mode = System.getProperty("host.mode", "");
			if (mode.equals("push")) push(System.getProperty("host.message", ""));
			else if (mode.equals("dashclock")) dashclock();
			else screen();
		} finally {
			server.stop();
		}
	}

	/** Taps the launcher icon, follows the activity it starts, prints its texts and saves its picture. */
	void screen() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Intent next = launch;
		Activity a = null;
		while (next != null) {
			ResolveInfo ri = pm.resolveActivity(next, 0);
			next.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), next).setup().get();
			System.out.println("Activity: " + ri.activityInfo.name + (a.isFinishing() ? " (finished)" : ""));
			next = a.isFinishing() ? shadowOf(a).getNextStartedActivity() : null;
		}
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		View decor = a.getWindow().getDecorView();
		print(decor);
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("Screenshot " + bmp.getWidth() + "x" + bmp.getHeight() + ": target/screen.png");
	}

	void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView t) {
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
			if (!s.isEmpty()) System.out.println(v.getClass().getSimpleName() + ": " + s);
		}
		if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
	}

	/** Hands a message to the app's GCM service as GCM does and prints the notification posted. */
	void push(String message) throws Exception {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message);
		startService(gcm).startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(50);
		System.out.println("Push: " + message);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("Notification: title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " ticker=" + n.tickerText + " opens=" + open.getComponent().getClassName() + " " + open.getExtras());
		}
		if (shadowOf(nm).getAllNotifications().isEmpty()) System.out.println("Notification: none");
	}

	/** Binds the DashClock extension as the DashClock app does, initialises it, asks for an update and prints what it publishes. */
	void dashclock() throws Exception {
		String m = System.getProperty("host.message", "");
		push(m.isEmpty() ? "new_file#alice#notes.txt#3" : m);
		Intent bind = new Intent(DashClockExtension.ACTION_EXTENSION).setPackage(app.getPackageName());
		Service ext = startService(bind).get();
		// The extension answers only the DashClock app: install a caller signed as it.
		Field sig = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
		sig.setAccessible(true);
		PackageInfo host = new PackageInfo();
		host.packageName = "host.dashclock";
		host.signatures = new Signature[] {(Signature) sig.get(null)};
		shadowOf(pm).installPackage(host);
		shadowOf(pm).setPackagesForUid(54321, host.packageName);
		ShadowBinder.setCallingUid(54321);
		BlockingQueue<ExtensionData> published = new ArrayBlockingQueue<>(10);
		IExtension binder = IExtension.Stub.asInterface(ext.onBind(bind));
		binder.onInitialize(new IExtensionHost.Stub() {
			public void publishUpdate(ExtensionData d) { published.add(d); }
			public void addWatchContentUris(String[] uris) {}
			public void setUpdateWhenScreenOn(boolean on) {}
			public void removeAllWatchContentUris() {}
		}, false);
		binder.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		ExtensionData d = published.poll(10, TimeUnit.SECONDS);
		System.out.println(d == null ? "ExtensionData: none" : "ExtensionData: status=" + d.status() + " expandedTitle=" + d.expandedTitle()
			+ " expandedBody=" + d.expandedBody() + " visible=" + d.visible() + " click=" + d.clickIntent().getComponent().getClassName());
	}

	/** Finds the service that answers the intent in the manifest and creates it. */
	org.robolectric.android.controller.ServiceController<? extends Service> startService(Intent intent) throws Exception {
		ResolveInfo ri = pm.resolveService(intent, 0);
		intent.setClassName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		return Robolectric.buildService(Class.forName(ri.serviceInfo.name).asSubclass(Service.class), intent).create();
	}
}
