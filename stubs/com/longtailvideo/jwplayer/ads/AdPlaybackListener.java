// Stand-in for the JW Player SDK's AdPlaybackListener (com.longtailvideo.jwplayer.ads), which the
// registry does not serve: told when content play is asked for while ads hold it back.
package com.longtailvideo.jwplayer.ads;

public interface AdPlaybackListener {
    void onContentPlayRequested();
}
