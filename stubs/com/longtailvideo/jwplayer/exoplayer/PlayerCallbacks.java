// Stand-in for the JW Player SDK's PlayerCallbacks (com.longtailvideo.jwplayer.exoplayer), which the
// registry does not serve: the listeners that ExoPlaybackController's player events go to.
package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;

public interface PlayerCallbacks {
    /** Player state (ExoPlayer.STATE_*) and errors; what ExoPlaybackController.addEventListener takes. */
    interface PlayerListener {
        void onStateChanged(boolean playWhenReady, int state);

        void onError(Exception e);
    }

    /** A player listener that also follows the playback speed. */
    interface PlaybackParametersListener extends PlayerListener {
        void onPlaybackParameters(PlaybackParameters playbackParameters);
    }

    interface TimelineListener {
        void onTimelineChanged(Timeline timeline);
    }
}
