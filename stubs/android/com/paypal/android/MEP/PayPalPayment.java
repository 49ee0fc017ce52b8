// Stand-in for the PayPal MPL payment description.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalPayment implements Serializable {
    private String mCurrencyType, mDescription;
    private BigDecimal mSubtotal;
    private int mPaymentType;

    public void setCurrencyType(String currencyType) {
        mCurrencyType = currencyType;
    }

    public void setSubtotal(BigDecimal subtotal) {
        mSubtotal = subtotal;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
