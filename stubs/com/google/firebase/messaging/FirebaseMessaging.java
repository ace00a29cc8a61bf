// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the Firebase SDK is not served):
// each app instance has one token, made on first request; no network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private String token;

    /** The default app's messaging. */
    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // Random and local; the real token comes from Firebase servers.
            token = "token-" + UUID.randomUUID();
        }
        return Tasks.forResult(token);
    }
}
