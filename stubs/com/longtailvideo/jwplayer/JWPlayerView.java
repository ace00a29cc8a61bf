// Stand-in for the JW Player SDK's JWPlayerView (com.longtailvideo.jwplayer), which the registry does
// not serve: an empty view that keeps its config, the mute setting and the lifecycle state it is
// told of; it plays nothing.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;

public class JWPlayerView extends FrameLayout {
    public final PlayerConfig config;
    public boolean mute;
    /** "created", "resumed", "paused" or "destroyed". */
    public String state = "created";

    public JWPlayerView(Context context, PlayerConfig config) {
        super(context);
        this.config = config;
        mute = config.getMute();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void onDestroy() {
        state = "destroyed";
    }
}
