/*
 * Pass-through activity for taps on widget tiles, push notifications and the purchase callback
 * URI: it forwards the launch data to MainActivity, or to SplashScreenActivity while
 * HVGApplication.isUpdated is false, then finishes at once.
 */
package hu.ixvetec.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import hu.ixvetec.android.data.StatisticsManager;
import hu.ixvetec.android.ui.MainActivity;
import hu.ixvetec.android.ui.SplashScreenActivity;

import io.customer.sdk.CustomerIO;

import java.util.HashMap;
import java.util.Map;

public class HvgURLReceiver extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mi = null;
        boolean fromKulcs = false;
        String token = null;
        // A purchase callback URI marks the launch with fromKulcs and passes its token query
        // parameter on as an extra.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().toString().startsWith("hvgcallback://360purchasefinished")) {
            fromKulcs = true;
            Uri installedUrl = Uri.parse(getIntent().getData().toString());
            token = installedUrl.getQueryParameter("token");
        }

        if (HVGApplication.isUpdated) {
            mi = new Intent(this, MainActivity.class);
            // MainActivity gets the data through its static uri field, which is overwritten even
            // with null, as on push taps that carry no data.
            MainActivity.uri = getIntent().getData();
            mi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
            mi = new Intent(this, SplashScreenActivity.class);
            mi.setData(getIntent().getData());
        }
        if (fromKulcs) {
            mi.putExtra("fromKulcs", true);
            mi.putExtra("token", token);
        }
        // setFlags replaces the flags set earlier, so a launch reported by another app swaps
        // CLEAR_TOP for NEW_TASK.
        if (getIntent().getStringExtra("com.android.browser.application_id") != null && !getIntent().getStringExtra("com.android.browser.application_id").startsWith("hu.ixvetec.android")) {
            StatisticsManager.sendEvent(this, "OpenFromPush", "");
            mi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // entityId is put there by PushNotificationBuilder.getContentIntent; a non-empty one is
        // counted, tracked as a push open and forwarded.
        String entityIdFromIntent = getIntent().getStringExtra("entityId");
        if (!TextUtils.isEmpty(entityIdFromIntent)) {
            StatisticsManager.sendEvent(this, "OpenFromPush", "");
            trackPushOpenedEventInCustomerIO(entityIdFromIntent);
            mi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mi.putExtra("entityId", entityIdFromIntent);
        }
        startActivity(mi);
        finish();
    }

    private void trackPushOpenedEventInCustomerIO(String entityId) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put("webID", entityId);
        CustomerIO.instance().track("push_opened", eventAttributes);
    }
}
