/*
 * Holds the state shared by media providers and the default behaviour behind each player call.
 * load normalizes the source URL, records the provider id, and parses extra parameters into a
 * string map that subclasses read back through the getters. Subclasses must answer supportsSource
 * and the three time queries; the other calls are no-ops or fixed answers until overridden. The
 * id, URL, parameter map and remembered scheme are read and written under the instance lock, so
 * values stored by load can be read from other threads.
 */
package com.longtailvideo.jwplayer.core.providers;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProvider {
    
    protected PlayerConfig config;
    // Scheme including the trailing colon, prepended to protocol-relative URLs
    private String scheme = "http:";

    private String providerId;
    private String sourceUrl;
    private Map<String,String> extraParams;

    protected JavascriptHost webHost;

    public BaseProvider(PlayerConfig config) {
        this.config = config;
    }

    /**
     * Resolves the URL before storing it, then replaces the whole extra-parameter map; the
     * remaining arguments are unused here and left to subclasses.
     */
    public void load(String providerId, String sourceUrl, String mediaType, String extraParamsJSON, boolean loadable, float startPosition, boolean autoStart, float playbackRate) {
        // Protocol-relative URLs reuse the scheme of the last absolute URL
        if (sourceUrl.startsWith("//")) {
            sourceUrl = getScheme() + sourceUrl;
        } else if (sourceUrl.startsWith("http://") || sourceUrl.startsWith("https://")) { 
            setScheme(sourceUrl.substring(0, sourceUrl.indexOf("://") + 1));
        }

        setProviderId(providerId);
        setSourceUrl(sourceUrl);
        Map<String,String> extraParams = null;
        // A null or literal undefined argument yields a null map; a parse error also leaves it
        // null, while a failure while reading values keeps the entries already read.
        if (extraParamsJSON != null && !extraParamsJSON.equals("undefined")) {
            try {
                JSONObject jParams = new JSONObject(extraParamsJSON);
                extraParams = new HashMap<>();
                Iterator<String> keys = jParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extraParams.put(key, jParams.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setExtraParams(extraParams);
    }

    /**
     * Default answer is an empty JSON array, with track 0 as the current audio track.
     */
    public String getAudioTracks() {
        return "[]";
    }

    public int getCurrentAudioTrack() {
        return 0;
    }

    public void seek(float seekPosition) {
    }

    public void setAudioTrack(int trackIndex) {
    }

    public abstract boolean supportsSource(MediaSource source);

    public boolean setFullscreen(boolean fullscreen) {
        return true;
    }

    public void pause() {
    }

    public void setPlaybackRate(float rate) {
    }

    public void setSubtitlesTrack(int trackIndex) {
    }

    public void mute(boolean mute) {

    }

    public void play() {
    }

    public void setQuality(int trackIndex) {
    }

    public void stop() {
    }

    /**
     * Parses the source JSON and delegates to supportsSource; malformed JSON is logged and
     * answered with false.
     */
    public final boolean supports(String rawSource) {
        try {
            MediaSource source = MediaSource.parseJson(rawSource);
            return supportsSource(source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final synchronized String getProviderId() {
        return providerId;
    }

    public final synchronized void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public final synchronized String getSourceUrl() {
        return sourceUrl;
    }

    private synchronized void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public final synchronized Map<String,String> getExtraParams() {
        return extraParams;
    }

    private synchronized void setExtraParams(Map<String,String> extraParams) {
        this.extraParams = extraParams;
    }

    public final void setWebHost(JavascriptHost webHost) {
        this.webHost = webHost;
    }

    private synchronized String getScheme() {
        return scheme;
    }

    private synchronized void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public abstract long getPosition();

    public abstract long getDuration();

    public abstract long getCurrentPosition();

    public boolean isAudioFile() {
        return false;
    }
}
