package com.lorririo.fliqnotes.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;
import com.lorririo.util.OAuthHelper;

/**
 * Buys a year of the cloud subscription through Fortumo, for the account whose email is saved
 * (with none saved yet the account is created first). A paid answer is recorded with the account
 * service and the user signs in again; an unpaid answer is reported. The screen then closes.
 */
public class FortumoIAPActivity extends PaymentActivity {
    private static final String TAG = "FortumoIAPActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = SettingsActivity.getCouchEmail(this);
        if (email.length() == 0) {
            startActivity(new Intent(this, CloudLoginActivity.class)
                    .putExtra(CloudLoginActivity.ACTION_KEY, CloudLoginActivity.ACCOUNT_CREATE));
            finish();
            return;
        }
        // The same request as ModalAlertActivity's.
        PaymentRequestBuilder builder = new PaymentRequestBuilder();
        builder.setConsumable(true);
        builder.setService("YOUR_FORTUMO_SERVICE_ID", "YOUR_FORTUMO_APP_SECRET");
        builder.setProductName("FN1Y___" + email.replace("@", "___").replace(".", "___"));
        makePayment(builder.build());
    }

    @Override
    protected void onPaymentResult(PaymentRequest request, boolean paid) {
        if (Config.D) Log.d(TAG, ".onPaymentResult paid=" + paid);
        if (!paid) {
            Toast.makeText(this, R.string.payment_not_completed, Toast.LENGTH_LONG).show();
        } else {
            String result = OAuthHelper.setEntitlement(this, "1Y", true);
            if (result.equals("success")) {
                startActivity(new Intent(this, CloudLoginActivity.class)
                        .putExtra(CloudLoginActivity.ACTION_KEY, CloudLoginActivity.ACCOUNT_LOGIN));
            } else {
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
