/*
 * Stand-in for the Fortumo billing SDK class com.fortumo.android.Fortumo, written for this project
 * because no registry serves that SDK. This stand-in takes no money and ALWAYS answers "not paid".
 * The only way to get a "paid" answer is the switch below, which only test code may set.
 */
package com.fortumo.android;

import android.content.Context;

public final class Fortumo {
    /** TEST CODE ONLY: when true, PaymentActivity.makePayment answers "paid". App code never sets it. */
    public static boolean sTestPaid = false;

    /** The permission payment results are broadcast with, or null while broadcasts are off. */
    static String sBroadcastPermission;

    private Fortumo() {
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        sBroadcastPermission = permission;
    }
}
