package apps.cylario.fileboost;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone contacts and push registration.
 */
public class UPlayHelper {

	private Context context;

	public UPlayHelper(Context context) {
		this.context = context;
	}

	/**
	 * The e-mail addresses in the phone's contacts.
	 */
	public String[] getContacts() {
		List<String> mails = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				mails.add(c.getString(0));
			c.close();
		}
		return mails.toArray(new String[mails.size()]);
	}

	public void startC2DMReceiver(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		if (GCMRegistrar.getRegistrationId(context).equals(""))
			GCMRegistrar.register(context, GCMFileboostIntentService.C2DM_SENDER);
	}
}
