// Stand-in for the JW Player SDK's AnalyticsTracker (com.longtailvideo.jwplayer.core.analytics),
// which the registry does not serve: keeps the playback events it is given, sends nothing.
package com.longtailvideo.jwplayer.core.analytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsTracker {
    /** "providerId: event", in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void track(String providerId, String event) {
        events.add(providerId + ": " + event);
    }
}
