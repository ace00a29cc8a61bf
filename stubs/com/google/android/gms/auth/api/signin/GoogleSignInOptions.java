// Stand-in for Play services' GoogleSignInOptions (play-services-auth). The served sign-in cannot
// run under Robolectric (its client checks Play services through classes that do not verify here),
// so the sign-in classes the app calls stand in together. Keeps what the sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    boolean email, id;
    String serverClientId, idTokenClientId;
    final List<Scope> scopes = new ArrayList<>();

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions from) {
            options.email = from.email;
            options.id = from.id;
            options.serverClientId = from.serverClientId;
            options.idTokenClientId = from.idTokenClientId;
            options.scopes.addAll(from.scopes);
        }

        public Builder requestEmail() {
            options.email = true;
            return this;
        }

        public Builder requestId() {
            options.id = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        /**
         * This id is kept apart from the auth-code client id; the real builder shares one id for
         * both and rejects two different ones.
         */
        public Builder requestIdToken(String serverClientId) {
            options.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            options.scopes.add(scope);
            for (Scope s : more) {
                options.scopes.add(s);
            }
            return this;
        }

        public GoogleSignInOptions build() {
            // Returns the builder's own object, so later builder calls change it; the real build
            // makes a copy.
            return options;
        }
    }
}
