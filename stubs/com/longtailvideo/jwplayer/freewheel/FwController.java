// Stand-in for the JW Player SDK's FreeWheel ad controller (com.longtailvideo.jwplayer.freewheel),
// which the registry does not serve: with no ad breaks here, content asked to play starts at once.
package com.longtailvideo.jwplayer.freewheel;

import com.longtailvideo.jwplayer.exoplayer.PlaybackControl;

public class FwController {
    public volatile boolean contentPlaying;

    public void onContentPlay(PlaybackControl control) {
        contentPlaying = true;
        if (control != null) {
            control.start();
        }
    }

    public void onContentPause() {
        contentPlaying = false;
    }
}
