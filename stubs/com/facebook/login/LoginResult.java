// Stand-in for the Facebook SDK's LoginResult (com.facebook:facebook-login), which the registry does
// not serve: the outcome of a sign-in, holding its access token.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * The SDK's LoginResult also lists the granted and denied permissions.
 */
public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
