// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login), which the registry does
// not serve. A sign-in starts a request (action ACTION_LOGIN, the permissions asked for under
// EXTRA_PERMISSIONS) for a result under REQUEST_CODE; no screen here answers it, so it hands back no
// token until a result is given to the activity (in a test, by the test's own call) and the activity
// passes it to its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    public static final int REQUEST_CODE = 0x0fb1;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Result extras: the access token, and the granted profile as a JSON object. */
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_PROFILE = "profile";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The SDK throws a FacebookException here when a publish permission is asked for; this
        // stub checks none and passes every permission on.
        Intent request = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(request, REQUEST_CODE);
    }
}
