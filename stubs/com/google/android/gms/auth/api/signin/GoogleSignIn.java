// Stand-in for Play services' GoogleSignIn (play-services-auth), see GoogleSignInOptions. A sign-in
// is a request (action ACTION_SIGN_IN, what the options ask for as extras) for an activity result;
// no screen here answers it, so it hands back an account only when a result is given to the
// activity (in a test, by the test's own call) with EXTRA_ID_TOKEN or EXTRA_SERVER_AUTH_CODE.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Request extras. */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId", EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";
    /** Result extras. */
    public static final String EXTRA_ID_TOKEN = "idToken", EXTRA_SERVER_AUTH_CODE = "serverAuthCode", EXTRA_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = resultOf(data);
        return result.isSuccess() ? Tasks.forResult(result.getSignInAccount()) : Tasks.forException(new ApiException(result.getStatus()));
    }

    /**
     * Play services' sign-in intent is explicit and names its own sign-in activity; this one has
     * only the action and carries just the two client ids.
     */
    static Intent signInIntent(GoogleSignInOptions options) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId);
    }

    /** Signed in when the result intent carries an ID token or a server auth code (Auth's result reader too). */
    public static GoogleSignInResult resultOf(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        // Play services reads the status that the sign-in screen put in the result; here a result
        // with neither value means CANCELED, whatever the result code.
        if (idToken == null && code == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "sign-in gave no account"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(idToken, code, data.getStringExtra(EXTRA_EMAIL)), Status.RESULT_SUCCESS);
    }
}
