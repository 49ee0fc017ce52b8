// Stand-in for the GCM client library's GCMRegistrar: makes up a registration id and hands it to the app's service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GCMRegistrar {
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        String id = UUID.randomUUID().toString();
        context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("regId", id).commit();
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(context.getPackageName()).putExtra("registration_id", id));
    }
}
