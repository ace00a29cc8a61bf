/*
 * Reports page views to the Gemius audience service. When Gemius is enabled, the constructor sets
 * app name and version, logging and user tracking, points hit collection at serverHost, and reads
 * the script key from Settings. sendPageName then sends a full page-view event carrying the page
 * name, but only while Gemius is enabled and the key is non-empty.
 */
package hu.ixvetec.android.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import hu.ixvetec.android.HVGApplication;

public class StatisticsGemius extends Statistcs {

    private static final String serverHost = "https://gahu.hit.gemius.pl";
    private static final boolean DEBUG     = true;

    /**
     * Static, so one key is shared by all instances; it stays empty until a constructor runs with
     * Gemius enabled, and sending is skipped while it is empty.
     */
    private static String key = "";

    public StatisticsGemius() {
        if(HVGApplication.isGemiusEnabled()) {
            try {
                Config.setAppInfo("HVG", HVGApplication.getStaticApplicationContext().getPackageManager().getPackageInfo(HVGApplication.getStaticApplicationContext().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            Config.setLoggingEnabled(DEBUG);
            Config.setUserTrackingEnabled(true);

            final AudienceConfig audienceConfig = AudienceConfig.getSingleton();
            audienceConfig.setHitCollectorHost(serverHost);

            key = Settings.getSettingByName("gemius");
        }
    }

    @Override
    public void sendPageName(Context context, String pageName) {
        if(HVGApplication.isGemiusEnabled() && !TextUtils.isEmpty(key)) {

            // A null context falls back to the application context; if that is also null the event
            // is dropped.
            if (context == null)
                context = HVGApplication.getStaticApplicationContext();

            if(context == null)
                return;

            AudienceEvent    audienceEvent = new AudienceEvent(context);
            audienceEvent.setEventType( BaseEvent.EventType.FULL_PAGEVIEW );
            audienceEvent.setScriptIdentifier(key);
            audienceEvent.addExtraParameter("page", pageName);
            audienceEvent.sendEvent();
        }
    }
}
