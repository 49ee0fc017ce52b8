/*
 * Tests FileExtension as a DashClock extension. bind installs a host package carrying
 * DashClockExtension's signature and makes binder calls come from that package's uid. It then
 * binds the service and registers a host stub whose publishUpdate keeps the data. update triggers
 * a manual update and waits for the ExtensionData published. The count shown comes from
 * FileExtension.setDashExtensionData or, with a session, from the server during an earlier update.
 */
package apps.cylario.fileboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.lang.reflect.Field;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

public class ExtensionTest extends AppTest {

	ExtensionData published;
	IExtension extension;

	/** Binds the extension as the DashClock app does: its host binder receives the published data. */
	void bind() throws Exception {
		// DASHCLOCK_SIGNATURE is private, so it is read by reflection and given to the host
		// package.
		Field sig = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
		sig.setAccessible(true);
		PackageInfo host = new PackageInfo();
		host.packageName = "net.nurik.roman.dashclock";
		host.signatures = new Signature[] {(Signature) sig.get(null)};
		shadowOf(app.getPackageManager()).installPackage(host);
		shadowOf(app.getPackageManager()).setPackagesForUid(4242, host.packageName);
		// Binder calls now appear to come from uid 4242, which the package manager maps to the
		// host package.
		ShadowBinder.setCallingUid(4242);
		FileExtension service = Robolectric.buildService(FileExtension.class).create().get();
		extension = IExtension.Stub.asInterface(service.onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
		extension.onInitialize(new IExtensionHost.Stub() {
			public void publishUpdate(ExtensionData data) { published = data; }
			public void addWatchContentUris(String[] uris) {}
			public void setUpdateWhenScreenOn(boolean on) {}
			public void removeAllWatchContentUris() {}
		}, false);
	}

	/** Asks for an update and waits for the data the extension publishes. */
	ExtensionData update() throws Exception {
		// published is cleared first so the wait sees this update's data, not an earlier one.
		published = null;
		extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
		waitFor(() -> published != null);
		return published;
	}

	void news(int num) {
		FileExtension.setDashExtensionData(app, num, "notes.txt");
	}

	@Test
	public void showsNewsCount() throws Exception {
		bind();
		news(3);
		ExtensionData d = update();
		// A count of 3 shows "3" with the title "3 new items" and the file name as body.
		assertEquals("3", d.status());
		assertEquals("3 new items", d.expandedTitle());
		assertEquals("notes.txt", d.expandedBody());
		assertTrue(d.visible());
		news(1);
		// A count of 1 gives the singular item.
		assertEquals("1 new item", update().expandedTitle());
		news(12);
		// A count of 12 shows as 10+ in both status and title.
		assertEquals("10+", update().status());
		assertEquals("10+ new items", published.expandedTitle());
		news(0);
		// A count of 0 hides the extension.
		assertFalse(update().visible());
	}

	@Test
	public void withSessionFetchesNewsForNextUpdate() throws Exception {
		JSONObject alice = logIn("alice"), bob = signUp("bob");
		// alice is logged in and bob shares a.txt with her, so the server has one news item for
		// her.
		upload(bob, "a.txt", "hi".getBytes(), "", "0", alice.get("id") + ",");
		bind();
		update();
		// The first update starts a fetch that stores dashNum under "dashExtension". Waiting for 1
		// makes sure it finished before the second update publishes it.
		waitFor(() -> app.getSharedPreferences("dashExtension", 0).getInt("dashNum", 0) == 1);
		ExtensionData d = update();
		assertEquals("1", d.status());
		assertEquals("a.txt", d.expandedBody());
	}
}
