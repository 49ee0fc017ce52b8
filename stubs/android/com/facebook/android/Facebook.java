// Stand-in for the Facebook Android SDK's Facebook session: signed out until signIn(...) is called.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Facebook {
    private static String sId, sUsername, sEmail;
    private static String[] sFriendIds;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
    }

    public static void signIn(String id, String username, String email, String... friendIds) {
        sId = id;
        sUsername = username;
        sEmail = email;
        sFriendIds = friendIds;
    }

    public static void signOut() {
        sId = null;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    /**
     * Completes or cancels at once, where the SDK shows its login dialog.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (sId == null) {
            listener.onCancel();
            return;
        }
        mAccessToken = "token-" + sId;
        mAccessExpires = System.currentTimeMillis() + 3600000L;
        listener.onComplete(new Bundle());
    }

    /**
     * Empty here; in the SDK this hands the sign-on result to the pending listener.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle());
    }

    /**
     * Answers only "me" and "me/friends" from the signIn values, where the SDK sends the request
     * to the Graph API.
     */
    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        if (sId == null) throw new IOException("not signed in");
        if (graphPath.equals("me/friends")) {
            List<Map<String, String>> data = new ArrayList<>();
            for (String id : sFriendIds) data.add(Collections.singletonMap("id", id));
            return new JSONObject(Collections.singletonMap("data", data)).toString();
        }
        if (!graphPath.equals("me")) throw new IOException("unknown path " + graphPath);
        Map<String, String> me = new HashMap<>();
        me.put("id", sId);
        me.put("username", sUsername);
        me.put("email", sEmail);
        return new JSONObject(me).toString();
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (sId == null) listener.onCancel();
        else listener.onComplete(new Bundle());
    }
}
