// Stand-in for the JW Player SDK's PlaybackEventHandler (com.longtailvideo.jwplayer.core.providers),
// which the registry does not serve: hands a provider's player events on to analytics and the
// stream's metadata on to the JavaScript host as a 'metadata' event.
package com.longtailvideo.jwplayer.core.providers;

import com.google.android.exoplayer2.metadata.Metadata;
import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.core.analytics.AnalyticsTracker;
import com.longtailvideo.jwplayer.exoplayer.ExoPlaybackController;
import com.longtailvideo.jwplayer.exoplayer.PlayerCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackEventHandler implements PlayerCallbacks.PlayerListener, ExoPlaybackController.MetadataListener {
    private final JavascriptHost webHost;
    private final AnalyticsTracker analytics;
    private final String providerId;

    PlaybackEventHandler(JavascriptHost webHost, AnalyticsTracker analytics, String providerId) {
        this.webHost = webHost;
        this.analytics = analytics;
        this.providerId = providerId;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        if (analytics != null) {
            analytics.track(providerId, "state " + state + (playWhenReady ? " play" : " hold"));
        }
    }

    @Override
    public void onError(Exception e) {
        if (analytics != null) {
            analytics.track(providerId, "error " + e);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < metadata.length(); i++) {
            entries.put(String.valueOf(metadata.get(i)));
        }
        webHost.evaluate("triggerEvent('metadata', " + JSONObject.quote(providerId) + ", " + entries + ");");
    }
}
