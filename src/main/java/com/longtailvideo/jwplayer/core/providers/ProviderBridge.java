/*
 * Exposes one set of player calls to WebView JavaScript through @JavascriptInterface methods and
 * forwards each to the provider at currentIndex in providers. The active provider changes only
 * through currentIndex; getQualityLevels and the attach and detach calls answer without reaching
 * any provider.
 */
package com.longtailvideo.jwplayer.core.providers;

import android.webkit.JavascriptInterface;

public final class ProviderBridge {

    /**
     * Index into providers used by every forwarding call; it must point at an existing element,
     * otherwise the forwarding methods throw ArrayIndexOutOfBoundsException.
     */
    public int currentIndex = 0;

    public BaseProvider[] providers;

    /**
     * Keeps the varargs array as given, so its order fixes which provider each index selects.
     */
    public ProviderBridge(BaseProvider... allProviders) {
        providers = allProviders;
    }

    /**
     * Answers 0 when providers is null.
     */
    public final int getProviderCount() {
        if (providers == null) {
            return 0;
        }
        return providers.length;
    }

    /**
     * True when the provider at index 1 is selected.
     */
    public final boolean isSecondProviderActive() {
        return currentIndex == 1;
    }

    @JavascriptInterface
    public final String getAudioTracks() {
        return providers[currentIndex].getAudioTracks();
    }

    @JavascriptInterface
    public final int getCurrentAudioTrack() {
        return providers[currentIndex].getCurrentAudioTrack();
    }

    @JavascriptInterface
    public final String getProviderId() {
        return providers[currentIndex].getProviderId();
    }

    @JavascriptInterface
    public final boolean isAudioFile() {
        return providers[currentIndex].isAudioFile();
    }

    /**
     * Only the active provider receives the load; the others keep whatever they last loaded.
     */
    @JavascriptInterface
    public final void load(String providerId, String sourceUrl, String mediaType, String extraParamsJSON, boolean loadable, float startPosition, boolean autoStart, float playbackRate) {
        providers[currentIndex].load(providerId, sourceUrl, mediaType, extraParamsJSON, loadable, startPosition, autoStart, playbackRate);
    }

    @JavascriptInterface
    public final void pause() {
        providers[currentIndex].pause();
    }

    // No-op
    @JavascriptInterface
    public final void attachMedia() {
    }

    /**
     * Ignores the source JSON and does nothing.
     */
    @JavascriptInterface
    public final void attachMedia(String srcJSON) {}
    // No-op
    @JavascriptInterface
    public final void detachMedia() {}

    @JavascriptInterface
    public final void play() {
        providers[currentIndex].play();
    }

    @JavascriptInterface
    public final void seek(float position) {
        providers[currentIndex].seek(position);
    }

    /**
     * Forwards to the provider method named setAudioTrack.
     */
    @JavascriptInterface
    public final void setCurrentAudioTrack(int index) {
        providers[currentIndex].setAudioTrack(index);
    }

    @JavascriptInterface
    public final void setCurrentQuality(int qualityIndex) {
        providers[currentIndex].setQuality(qualityIndex);
    }

    /**
     * Returns the provider's answer; Html5Provider answers true at once, before its posted
     * fullscreen request runs.
     */
    @JavascriptInterface
    public final boolean setFullscreen(boolean fullscreen) {
        return providers[currentIndex].setFullscreen(fullscreen);
    }

    // Always reports no quality levels
    @JavascriptInterface
    public final String getQualityLevels() {
        return "[]";
    }

    @JavascriptInterface
    public final void setProviderId(String providerId) {
        providers[currentIndex].setProviderId(providerId);
    }

    @JavascriptInterface
    public final void setSubtitlesTrack(int trackIndex) {
        providers[currentIndex].setSubtitlesTrack(trackIndex);
    }

    @JavascriptInterface
    public final void stop() {
        providers[currentIndex].stop();
    }

    @JavascriptInterface
    public final void mute(boolean value) {
        providers[currentIndex].mute(value);
    }

    /**
     * Asks only the active provider; BaseProvider parses the JSON and answers false when it is
     * malformed.
     */
    @JavascriptInterface
    public final boolean supports(String sourceJSON) {
        return providers[currentIndex].supports(sourceJSON);
    }

    @JavascriptInterface
    public final void setPlaybackRate(float rate) {
        providers[currentIndex].setPlaybackRate(rate);
    }

}
