// Stand-in for Play services' GoogleSignInClient (play-services-auth), see GoogleSignInOptions.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * The real client also has signOut.
 */
public final class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.signInIntent(options);
    }
}
