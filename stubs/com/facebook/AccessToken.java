// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-core), which the registry does
// not serve: the token a sign-in result carries, with the profile that the sign-in granted (the
// Graph "me" request answers from it).
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private final String token;
    final JSONObject profile;

    AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }
}
