// Stand-in for the JW Player SDK's FullscreenController (com.longtailvideo.jwplayer.fullscreen),
// which the registry does not serve: hands fullscreen requests to the handler set on it, if any.
package com.longtailvideo.jwplayer.fullscreen;

public class FullscreenController {
    public interface FullscreenHandler {
        void onFullscreenRequested();

        void onFullscreenExitRequested();
    }

    public FullscreenHandler fullscreenHandler;
}
