/*
 * Synchronized wrapper over the FirebaseAnalytics instance of the application context. It logs
 * named events with either a single LABEL string parameter or a caller-supplied Bundle, and sets
 * the user id; the context arguments are not used.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import hu.ixvetec.android.HVGApplication;

public class StatisticsGoogle extends Statistcs {
    private FirebaseAnalytics mFirebaseAnalytics;

    public StatisticsGoogle() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(HVGApplication.getStaticApplicationContext());
    }

    public synchronized void sendPageName(Context context, String pageName) {
    }

    public synchronized void sendEvent(Context context, String eventName, String label)
    {
        Bundle params = new Bundle();
        params.putString("LABEL",label);
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public synchronized void sendEvent(Context context, String eventName, Bundle extras) {
        //Log event analytics
        mFirebaseAnalytics.logEvent(eventName, extras);
    }

    public synchronized void setUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }
}
