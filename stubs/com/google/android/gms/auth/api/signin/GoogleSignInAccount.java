// Stand-in for Play services' GoogleSignInAccount (play-services-auth), see GoogleSignInOptions:
// the account a sign-in result carries (GoogleSignIn.EXTRA_* of the result intent).
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only three values; the real account also has an id, a display name and a photo.
 */
public final class GoogleSignInAccount {
    private final String idToken, serverAuthCode, email;

    GoogleSignInAccount(String idToken, String serverAuthCode, String email) {
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getEmail() {
        return email;
    }
}
