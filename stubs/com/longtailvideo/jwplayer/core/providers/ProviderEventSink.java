// Stand-in for the JW Player SDK's ProviderEventSink (com.longtailvideo.jwplayer.core.providers),
// which the registry does not serve: what the player's controllers ask of a media provider, as
// Html5Provider implements it.
package com.longtailvideo.jwplayer.core.providers;

import java.util.Map;

public interface ProviderEventSink {
    void loadMedia(String url, boolean isStreaming, int contentType, Map<String, String> extraParams, long seekPosition);

    void onAdFinished();

    void onPlaybackEnded();

    void seekTo(long position);

    boolean isLoadable();

    int getContentType();
}
