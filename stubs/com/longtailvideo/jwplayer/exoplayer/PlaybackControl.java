// Stand-in for the JW Player SDK's PlaybackControl (com.longtailvideo.jwplayer.exoplayer), which the
// registry does not serve: start and pause handed on to the ExoPlayer.
package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer2.ExoPlayer;

public class PlaybackControl {
    private final ExoPlayer player;

    public PlaybackControl(ExoPlayer player) {
        this.player = player;
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public boolean canPause() {
        return player.getPlayWhenReady();
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }
}
