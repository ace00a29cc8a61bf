// Stand-in for Play services' Auth (play-services-auth), see
// com.google.android.gms.auth.api.signin.GoogleSignInOptions: the sign-in API of a GoogleApiClient.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    /** The key a GoogleApiClient keeps the sign-in options under. */
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return GoogleSignIn.getClient(null, client.options(GOOGLE_SIGN_IN_API)).getSignInIntent();
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignIn.resultOf(data);
        }

        /** Nothing is granted while the client is not connected, which is all this stand-in has. */
        public void revokeAccess(GoogleApiClient client) {
        }
    }
}
