/*
 * Stand-in for the Fortumo billing SDK class com.fortumo.android.PaymentRequestBuilder, written for
 * this project because no registry serves that SDK. The stand-in bills nothing, so the service
 * credentials and the consumable flag are accepted but not kept.
 */
package com.fortumo.android;

public class PaymentRequestBuilder {
    private String mProductName;

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        return this;
    }

    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        mProductName = productName;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(mProductName);
    }
}
