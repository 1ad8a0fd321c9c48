/*
 * Stand-in for the Fortumo billing SDK class com.fortumo.android.PaymentRequest, written for this
 * project because no registry serves that SDK: the product a payment is asked for.
 */
package com.fortumo.android;

public final class PaymentRequest {
    public final String productName;

    PaymentRequest(String productName) {
        this.productName = productName;
    }
}
