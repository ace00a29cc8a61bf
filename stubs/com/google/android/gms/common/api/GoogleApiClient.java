// Stand-in for Play services' GoogleApiClient (play-services-base), see
// com.google.android.gms.auth.api.signin.GoogleSignInOptions: holds the options of the APIs it was
// built with; it never connects (no Play services here).
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class GoogleApiClient {
    private final Map<String, Object> apis = new HashMap<>();

    public abstract boolean isConnected();

    /** The options the client was built with for the API (Auth.GOOGLE_SIGN_IN_API). */
    @SuppressWarnings("unchecked")
    public <O> O options(String api) {
        return (O) apis.get(api);
    }

    public static final class Builder {
        private final Map<String, Object> apis = new HashMap<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(String api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient() {
                @Override
                public boolean isConnected() {
                    // Always false, and there is no connect method, unlike the real client.
                    return false;
                }
            };
            client.apis.putAll(apis);
            return client;
        }
    }
}
