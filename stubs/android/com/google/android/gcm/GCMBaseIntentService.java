// Stand-in for the GCM client library's GCMBaseIntentService: dispatches REGISTRATION and RECEIVE intents.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            if (intent.hasExtra("registration_id")) onRegistered(this, intent.getStringExtra("registration_id"));
            else if (intent.hasExtra("error")) onError(this, intent.getStringExtra("error"));
            else if (intent.hasExtra("unregistered")) onUnregistered(this, intent.getStringExtra("unregistered"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(this, intent);
        }
    }
}
