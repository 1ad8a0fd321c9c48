/*
 * Stand-in for the Fortumo billing SDK class com.fortumo.android.PaymentActivity, written for this
 * project because no registry serves that SDK. makePayment takes no money: it answers "not paid"
 * at once (or "paid" only when test code has set Fortumo.sTestPaid), through onPaymentResult and,
 * when Fortumo.enablePaymentBroadcast was called, a broadcast under that permission.
 */
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;

public class PaymentActivity extends Activity {
    /** Broadcast action of a payment result; extras EXTRA_PRODUCT_NAME and EXTRA_PAID. */
    public static final String ACTION_PAYMENT_RESULT = "com.fortumo.android.PAYMENT_RESULT";
    public static final String EXTRA_PRODUCT_NAME = "product_name";
    public static final String EXTRA_PAID = "paid";

    protected void makePayment(PaymentRequest request) {
        boolean paid = Fortumo.sTestPaid;
        if (Fortumo.sBroadcastPermission != null) {
            sendBroadcast(new Intent(ACTION_PAYMENT_RESULT).putExtra(EXTRA_PRODUCT_NAME, request.productName)
                    .putExtra(EXTRA_PAID, paid), Fortumo.sBroadcastPermission);
        }
        onPaymentResult(request, paid);
    }

    /** Called with the answer to makePayment; does nothing unless overridden. */
    protected void onPaymentResult(PaymentRequest request, boolean paid) {
    }
}
