/*
 * Static entry point for analytics: page names go to a Gemius reporter, events and the user id to
 * a Google reporter. Each is created on first use and kept in a static field, so the Gemius SDK
 * setup in its constructor runs at the first sendPageName call.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.os.Bundle;

public class StatisticsManager {

    private static StatisticsGemius    gemius;
    private static StatisticsGoogle    google;

    public static void sendPageName(Context context, String pageName) {
        if(gemius == null) {
            gemius = new StatisticsGemius();
        }
        gemius.sendPageName(context, pageName);
    }

    public static void sendEvent(Context context, String eventName, String label) {
        if(google == null) {
            google = new StatisticsGoogle();
        }
        google.sendEvent(context, eventName, label);
    }

    public static void sendEvent(Context context, String eventName, Bundle extras) {
        if(google == null) {
            google = new StatisticsGoogle();
        }
        google.sendEvent(context, eventName, extras);
    }

    public static void setUserId(String userId) {
        if(google == null) {
            google = new StatisticsGoogle();
        }
        google.setUserId(userId);
    }
}
