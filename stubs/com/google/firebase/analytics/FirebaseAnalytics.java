// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which the registry does
// not serve: keeps every event and the user id it is given, and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Logged events, name and parameters, in order. */
    public final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();
    public volatile String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }

    public void setUserId(String id) {
        userId = id;
    }
}
