// Stand-in for the JW Player SDK's MediaEventSource (com.longtailvideo.jwplayer.exoplayer), which the
// registry does not serve: takes a provider's load requests and config. It keeps the last load asked
// for and builds no player; whoever makes one hands it to the listener (Listener.attachPlayer).
package com.longtailvideo.jwplayer.exoplayer;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

import java.util.Map;

public class MediaEventSource {
    /** A provider that plays what this source loads. */
    public interface Listener {
        void attachPlayer(ExoPlaybackController player);

        void onError(Exception e);
    }

    public volatile Listener listener;
    public volatile PlayerConfig config;
    /** The last load asked for; url is null after a reset. */
    public volatile String url;
    public volatile boolean isStreaming;
    public volatile long seekPosition;
    public volatile boolean prepare;
    public volatile int contentType;
    public volatile Map<String, String> extraParams;
    public volatile float playbackRate;
    public volatile boolean fullyReleased;

    public void loadSource(String url, boolean isStreaming, long seekPosition, boolean prepare, int contentType,
                           Map<String, String> extraParams, float playbackRate) {
        this.url = url;
        this.isStreaming = isStreaming;
        this.seekPosition = seekPosition;
        this.prepare = prepare;
        this.contentType = contentType;
        this.extraParams = extraParams;
        this.playbackRate = playbackRate;
        fullyReleased = false;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public void reset(boolean fullRelease) {
        url = null;
        fullyReleased = fullRelease;
    }
}
