// Stand-in for Play services' AdvertisingIdClient (play-services-ads-identifier): the served one
// asks the Play services app, which Robolectric cannot provide; this one reports Play services
// present and gives one advertising id for the life of the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Unlike Play services, this answers on the main thread and never throws.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
