// Stand-in for the JW Player SDK's TextTrackLoader (com.longtailvideo.jwplayer.core.playback), which
// the registry does not serve: loads no text tracks; it keeps the state it is put in.
package com.longtailvideo.jwplayer.core.playback;

import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.core.providers.Html5Provider;
import com.longtailvideo.jwplayer.exoplayer.ExoPlaybackController;

public class TextTrackLoader {
    public volatile boolean loaded;
    public volatile boolean released;

    public TextTrackLoader(JavascriptHost host, ExoPlaybackController player, Html5Provider provider) {
    }

    public void load() {
        loaded = true;
    }

    public void stop() {
        loaded = false;
    }

    public void release() {
        loaded = false;
        released = true;
    }
}
