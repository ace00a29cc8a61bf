// Stand-in for the JW Player SDK's AdPlaybackController (com.longtailvideo.jwplayer.core.playback),
// which the registry does not serve: there are no ads here; it keeps the state it is put in.
package com.longtailvideo.jwplayer.core.playback;

import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.core.providers.Html5Provider;

public class AdPlaybackController {
    public volatile boolean playing;
    public volatile boolean released;

    public AdPlaybackController(JavascriptHost host, Html5Provider provider) {
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = true;
    }

    public void release() {
        playing = false;
        released = true;
    }
}
