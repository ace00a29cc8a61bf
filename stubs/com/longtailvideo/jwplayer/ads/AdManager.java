// Stand-in for the JW Player SDK's AdManager (com.longtailvideo.jwplayer.ads), which the registry
// does not serve: holds the ad parts a provider consults (each null until one is set) and the ad
// playback listeners; it loads and schedules no ads itself.
package com.longtailvideo.jwplayer.ads;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AdManager {
    public interface AdsLoader {
        void contentComplete();
    }

    public interface AdScheduler {
        void notifyContentComplete();

        boolean hasPendingAds();

        boolean canPlayContent();
    }

    public interface CompletionHandler {
        void handleCompletion();
    }

    public AdsLoader adsLoader;
    public AdScheduler adScheduler;
    public CompletionHandler completionHandler;
    public final Set<AdPlaybackListener> playbackListeners = new CopyOnWriteArraySet<>();
}
