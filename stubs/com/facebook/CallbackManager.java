// Stand-in for the Facebook SDK's CallbackManager (com.facebook:facebook-core), which the registry
// does not serve: takes the activity result of a sign-in started by LoginManager and hands it to the
// registered callback. The token comes only from that result (extras LoginManager.EXTRA_TOKEN and
// LoginManager.EXTRA_PROFILE, the profile as JSON); a result without one is an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackManager {
    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    /** LoginManager.registerCallback's half: the callback that gets this manager's sign-in results. */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || token == null) {
            loginCallback.onError(new FacebookException("sign-in gave no access token"));
        } else {
            String profile = data.getStringExtra(LoginManager.EXTRA_PROFILE);
            try {
                loginCallback.onSuccess(new LoginResult(new AccessToken(token, profile == null ? null : new JSONObject(profile))));
            } catch (JSONException e) {
                loginCallback.onError(new FacebookException("unreadable profile: " + e.getMessage()));
            }
        }
        return true;
    }
}
