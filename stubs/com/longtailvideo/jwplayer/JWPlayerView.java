// Stand-in for the JW Player SDK's JWPlayerView (com.longtailvideo.jwplayer), which the registry does
// not serve: an empty view that does the player page's part for the SDK's own provider. It makes an
// Html5Provider (with its parts: a main-looper handler, a MediaEventSource, an AnalyticsTracker, the
// config, a FullscreenController, a StringResolver) behind a ProviderBridge, loads the config's file
// through the bridge and plays it when the config autostarts; pause, resume (playing again what the
// pause stopped), destroy (stop, which releases the player) and mute go to the bridge. What the
// provider reports to the page is kept in `page`, the playback events in `analytics`.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.core.analytics.AnalyticsTracker;
import com.longtailvideo.jwplayer.core.providers.Html5Provider;
import com.longtailvideo.jwplayer.core.providers.ProviderBridge;
import com.longtailvideo.jwplayer.exoplayer.MediaEventSource;
import com.longtailvideo.jwplayer.fullscreen.FullscreenController;
import com.longtailvideo.jwplayer.util.StringResolver;

/**
 * Draws nothing; the real view shows the video and its controls.
 */
public class JWPlayerView extends FrameLayout {
    private static final String PROVIDER_ID = "html5";

    public final PlayerConfig config;
    public final JavascriptHost page = new JavascriptHost();
    public final AnalyticsTracker analytics = new AnalyticsTracker();
    public final ProviderBridge bridge;
    private boolean playOnResume;

    public JWPlayerView(Context context, PlayerConfig config) {
        super(context);
        this.config = config;
        Html5Provider provider = new Html5Provider(new Handler(Looper.getMainLooper()), new MediaEventSource(context),
                analytics, config, new FullscreenController(), new StringResolver(context),
                new Html5Provider.PlaybackListener() {
                    // errors and state already reach the page; the view itself shows nothing
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onResume() {
                    }

                    @Override
                    public void onBeforeLoad() {
                    }
                });
        provider.setWebHost(page);
        bridge = new ProviderBridge(provider);
        bridge.load(PROVIDER_ID, config.getFile(), config.getFile(), null, true, -1, config.getAutostart(), 1f);
        if (config.getAutostart()) {
            bridge.play();
        }
    }

    public void setMute(boolean mute) {
        bridge.mute(mute);
    }

    public void onResume() {
        if (playOnResume) {
            playOnResume = false;
            bridge.play();
        }
    }

    public void onPause() {
        playOnResume = page.playing;
        bridge.pause();
    }

    public void onDestroy() {
        bridge.stop();
    }
}
