// Stand-in for the PayPal MPL library entry point: checkout opens the PayPalActivity stand-in.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PayPal {
    public static final int ENV_NONE = 2;
    public static final int PAYMENT_TYPE_GOODS = 0;
    private static PayPal sInstance;

    public static PayPal initWithAppID(Context context, String appId, int server) {
        sInstance = new PayPal();
        return sInstance;
    }

    public static PayPal getInstance() {
        return sInstance;
    }

    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        return new Intent(context, PayPalActivity.class)
                .putExtra(PayPalActivity.EXTRA_PAYMENT, payment)
                .putExtra(PayPalActivity.EXTRA_DELEGATE, (Serializable) delegate);
    }
}
