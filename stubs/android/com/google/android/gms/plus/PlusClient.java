// Stand-in for Google Play services' PlusClient (Google+ sign-in): signed out until signIn(...) is called.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
    private static String sAccountName;
    private static Person sPerson;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;

    public static class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public PlusClient build() {
            return new PlusClient(mCallbacks, mFailedListener);
        }
    }

    private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public static void signIn(String accountName, String displayName, String id, String imageUrl) {
        sAccountName = accountName;
        // No display name: an account without a Google+ profile
        sPerson = displayName == null ? null : new Person(displayName, id, imageUrl);
    }

    public static void signOut() {
        sAccountName = null;
        sPerson = null;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sAccountName == null) {
                mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            } else {
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getAccountName() {
        return sAccountName;
    }

    public Person getCurrentPerson() {
        return sPerson;
    }
}
