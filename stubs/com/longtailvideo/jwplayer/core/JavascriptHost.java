// Stand-in for the JW Player SDK's JavascriptHost (com.longtailvideo.jwplayer.core), which the
// registry does not serve: the player page's JavaScript side. Every report becomes a
// triggerEvent(name, providerId, ...) script, and every script is kept in `scripts`, in order.
package com.longtailvideo.jwplayer.core;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavascriptHost {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    public volatile boolean playing;
    public volatile Exception error;

    public void evaluate(String script) {
        scripts.add(script);
    }

    public void triggerState(String providerId, String state) {
        trigger("state", providerId, JSONObject.quote(state));
    }

    public void triggerError(String providerId, String message, Exception e) {
        error = e;
        trigger("error", providerId, JSONObject.quote(message));
    }

    public void sendMetadata(String providerId, double buffer, double position, double duration) {
        trigger("meta", providerId, buffer + ", " + position + ", " + duration);
    }

    public void sendPlaybackRate(String providerId, float rate) {
        trigger("playbackRate", providerId, String.valueOf(rate));
    }

    public void sendTime(String providerId, double position) {
        trigger("time", providerId, String.valueOf(position));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    private void trigger(String event, String providerId, String arguments) {
        evaluate("triggerEvent('" + event + "', " + JSONObject.quote(providerId) + ", " + arguments + ");");
    }
}
