// Stand-in for the Facebook Android SDK's FacebookError.
package com.facebook.android;

public class FacebookError extends Exception {
    public FacebookError(String message) {
        super(message);
    }
}
