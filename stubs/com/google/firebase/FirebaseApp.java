// Stand-in for Firebase's FirebaseApp (the Firebase SDK is not served): named apps in memory,
// each with its options and its own FirebaseMessaging; no configuration files, no network.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final FirebaseOptions options;
    private final FirebaseMessaging messaging = new FirebaseMessaging();

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /** The default app, made on first call with empty options. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            // Empty options are used here; the real call reads them from resources and gives null
            // when they are missing.
            return app != null ? app : initializeApp(context, new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp " + name + " already exists");
            }
            FirebaseApp app = new FirebaseApp(options);
            APPS.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    /** @throws IllegalStateException when no app of that name was initialized */
    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp " + name + " does not exist");
            }
            return app;
        }
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    /** The app's components: only FirebaseMessaging exists here, anything else gives null. */
    public <T> T get(Class<T> type) {
        return type.isInstance(messaging) ? type.cast(messaging) : null;
    }
}
