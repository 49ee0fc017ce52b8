// Stand-in for the PayPal MPL checkout screen: answers unpaid unless a test calls payForTest(true).
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class PayPalActivity extends Activity {
    public static final int RESULT_FAILURE = RESULT_FIRST_USER + 1;
    static final String EXTRA_PAYMENT = "payment", EXTRA_DELEGATE = "delegate";
    private static boolean sPay;

    public static void payForTest(boolean pay) {
        sPay = pay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (sPay) {
            delegate.onPaymentSucceeded("AP-" + UUID.randomUUID(), "COMPLETED");
            setResult(RESULT_OK);
        } else {
            delegate.onPaymentCanceled("CANCELED");
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
