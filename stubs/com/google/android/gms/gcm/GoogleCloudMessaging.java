// Stand-in for play-services-gcm's GoogleCloudMessaging, which the registry does not serve: there is
// no GCM connection server here, so a registration keeps the sender ids asked for and fails as the
// real one does when the service cannot be reached.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleCloudMessaging {
    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    /** Sender ids of every registration asked for, in order. */
    public final List<String> senderIds = new CopyOnWriteArrayList<>();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String register(String... senderIds) throws IOException {
        for (String id : senderIds) {
            this.senderIds.add(id);
        }
        // Always throws; the real call returns a registration id when the service is reachable.
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
