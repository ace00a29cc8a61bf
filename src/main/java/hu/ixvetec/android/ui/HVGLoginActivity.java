/*
 * Offers three ways to sign in: Facebook, Google and email. Facebook goes through the SDK's
 * LoginManager and a CallbackManager, then a Graph "me" request for the email; the access token
 * goes to HVG360Manager.facebook only when an email comes back. The Google button builds a
 * GoogleApiClient and hands it to GoogleListener. GoogleListener starts the sign-in screen, gets
 * its result through onActivityResult, trades the server auth code for an access token at Google's
 * token endpoint off the main thread, and passes that token to HVG360Manager.google. The email
 * button opens HVGEmailLoginActivity, and this screen closes when that activity returns.
 */
package hu.ixvetec.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import hu.ixvetec.android.HVGApplication;
import hu.ixvetec.android.R;
import hu.ixvetec.android.data.HVG360Manager;
import hu.ixvetec.android.data.StatisticsManager;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HVGLoginActivity extends AppCompatActivity {

    /**
     * Created fresh on each Facebook tap and used by onActivityResult to hand results to the
     * Facebook SDK. It is null until the first tap.
     */
    private CallbackManager mCallbackManager;

    /**
     * Request code for the GoogleSignInClient intent started by loginGoogle. It is separate from
     * GoogleListener's own code 113.
     */
    private static final int RC_SIGN_IN = 0;

    /**
     * Set by loginGoogle2 and given every activity result, so that it can pick out its own request
     * code.
     */
    private GoogleListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hvg_login);

        ((TextView) findViewById(R.id.title)).setTypeface(HVGApplication.PT_SANS);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HVGLoginActivity.this.finish();
            }
        });

        final Button facebook = findViewById(R.id.btn_facebook);
        final Button google = findViewById(R.id.btn_google);
        final Button email = findViewById(R.id.btn_email);
        facebook.setTypeface(HVGApplication.ROBOTO_BOLD);
        google.setTypeface(HVGApplication.ROBOTO_BOLD);
        email.setTypeface(HVGApplication.ROBOTO_BOLD);

        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled for 1000 ms so that quick repeat taps cannot start
                // several Facebook logins; a Handler made on the main thread turns it back on.
                facebook.setClickable(false);
                loginFacebook();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        facebook.setClickable(true);
                    }
                }, 1000);
            }
        });
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 1000 ms guard as the Facebook button, around the GoogleApiClient flow.
                google.setClickable(false);
                loginGoogle2();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        google.setClickable(true);
                    }
                }, 1000);
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HVGLoginActivity.this, HVGEmailLoginActivity.class);
                // RESULT_LOGIN_SUCCCESS (101) is passed as the request code, and onActivityResult
                // matches it against requestCode, not resultCode. Returning from the email screen
                // therefore finishes this screen whatever the email screen's result was.
                HVGLoginActivity.this.startActivityForResult(i, HVGEmailLoginActivity.RESULT_LOGIN_SUCCCESS);
            }
        });

        TextView regInfo = findViewById(R.id.reg_info);
        TextView registerButton = findViewById(R.id.btn_register);

        regInfo.setTypeface(HVGApplication.ROBOTO);
        registerButton.setTypeface(HVGApplication.ROBOTO);
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes before starting registration, so pressing back from registration skips
                // this screen.
                HVGLoginActivity.this.finish();
                Intent intent = new Intent(HVGLoginActivity.this, HVGEmailRegistrationActivity.class);
                HVGLoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on request code: 101 for the email screen, 0 for the loginGoogle intent, and
        // any other code goes to the Facebook CallbackManager if one has been created.
        if (requestCode == HVGEmailLoginActivity.RESULT_LOGIN_SUCCCESS) {
            finish();
        } else {
            if (requestCode == RC_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else if (mCallbackManager != null) {
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Runs after the branches above for every result, so GoogleListener also sees codes
        // handled there and ignores every code except 113.
        if (mListener != null) {
            mListener.onResolveResult(requestCode, data);
        }
    }

    private void loginFacebook() {
        // Each call replaces the field with a new CallbackManager, so only the latest one receives
        // results.
        mCallbackManager = CallbackManager.Factory.create();
        LoginCallback loginCallback = new LoginCallback();
        LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);
        // Asks for the public_profile and email read permissions. LoginCallback then needs the
        // email before it contacts the backend.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void loginGoogle() {
        // Requests the email and an ID token for the googleplus_web_id client; handleSignInResult
        // sends that token to HVG360Manager.google.
        GoogleSignInClient signinClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.googleplus_web_id))
                .build());
        startActivityForResult(signinClient.getSignInIntent(), RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The exception is
            // logged and nothing else happens.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            HVG360Manager.google(account.getIdToken(), new HVG360Manager.ResultListener() {
                @Override
                public void onReceive(int responseCode, final Object result) {
                    HVGLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only success is handled: a non-empty result finishes this screen,
                            // and a failure leaves it open with no message.
                            if (!TextUtils.isEmpty((String) result)) {
                                StatisticsManager.sendEvent(HVGLoginActivity.this, "Login", "google");
                                HVGApplication.identifyCustomerIOUser();
                                HVGLoginActivity.this.finish();
                            }
                        }
                    });
                }
            });
        } catch (ApiException e) {
            Log.e("GOOGLE", "login", e);
        }
    }

    /**
     * Handles both the Facebook login result and the Graph "me" reply. It keeps the access token
     * from the first step so the second step can use it.
     */
    private class LoginCallback implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback {
        private String accessToken;

	    @Override
        public void onSuccess(LoginResult loginResult) {
            // Kept in the field because onCompleted receives only the Graph JSON and response, not
            // the login result.
            accessToken = loginResult.getAccessToken().getToken();

            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), this);
            Bundle parameters = new Bundle();
            // Limits the Graph "me" reply to the email field.
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

        }

        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            // A null JSON object gives null, and a missing email gives "" from optString. In both
            // cases nothing is sent to the backend.
            String email = object != null ? object.optString("email") : null;
            if (!TextUtils.isEmpty(email)) {
                HVG360Manager.facebook(accessToken, new HVG360Manager.ResultListener() {
                    @Override
                    public void onReceive(int responseCode, final Object result) {
                        HVGLoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-empty result finishes this screen; an empty or null result
                                // leaves it open.
                                if (!TextUtils.isEmpty((String) result)) {
                                    StatisticsManager.sendEvent(HVGLoginActivity.this, "Login", "facebook");
                                    HVGApplication.identifyCustomerIOUser();
                                    HVGLoginActivity.this.finish();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private void loginGoogle2() {
        // Requests email, id, profile scope, an ID token and a server auth code, all for the same
        // googleplus_web_id client. Only the server auth code is read later, when GoogleListener
        // trades it for an access token.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestServerAuthCode(getString(R.string.googleplus_web_id))
                .requestIdToken(getString(R.string.googleplus_web_id))
                .requestScopes(new Scope("profile"))
                .build();

        GoogleApiClient googleSignInClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();

        // A new listener is made on each tap. Both setters must run before start, because start
        // uses the client and the activity.
        mListener = new GoogleListener();
        mListener.setCallingActivity(this);
        mListener.setGoogleApiClient(googleSignInClient);
        mListener.start();
    }

    /**
     * Static nested class, so it holds no hidden reference to the outer activity and reaches it
     * only through mCallingActivity.
     */
    private static class GoogleListener {

        /**
         * Marks this listener's sign-in intent so that onResolveResult can tell it apart from the
         * activity's other request codes.
         */
        private static final int RC_SIGN_IN = 113;

        private Activity mCallingActivity;
        private GoogleApiClient mClient;

        public void setCallingActivity(Activity activity) {
            mCallingActivity = activity;
        }

        public void setGoogleApiClient(GoogleApiClient client) {
            mClient = client;
        }

        /**
         * Called with every activity result; it acts only on request code 113.
         */
        public void onResolveResult(int requestCode, Intent data) {
            if (requestCode == RC_SIGN_IN) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    // A failed result, or a success with no account, goes to showError with the
                    // status message.
                    if (result.isSuccess()) {

                        final GoogleSignInAccount account = result.getSignInAccount();
                        if (account == null) {
                            showError(result.getStatus().getStatusMessage());
                            return;
                        }

                        // exchange the server auth code for an access token
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Builds the request on a new thread. enqueue then runs the
                                // callback on OkHttp's own thread, so the backend call and the UI
                                // work are posted back with runOnUiThread.
                                OkHttpClient client = new OkHttpClient();
                                // OAuth 2.0 authorization-code grant: the server auth code plus
                                // the client id and secret read from string resources, with an
                                // empty redirect_uri.
                                FormBody requestBody = new FormBody.Builder()
                                        .add("grant_type", "authorization_code")
                                        .add("client_id", mCallingActivity.getString(R.string.googleplus_web_id))
                                        .add("client_secret", mCallingActivity.getString(R.string.googleplus_client_secred))
                                        .add("redirect_uri", "")
                                        .add("code", account.getServerAuthCode())
                                        .build();
                                // Posts the form to Google's OAuth token endpoint, which replies
                                // with JSON.
                                Request request = new Request.Builder()
                                        .url("https://www.googleapis.com/oauth2/v4/token")
                                        .post(requestBody)
                                        .build();
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        showError(e.getMessage());
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        try {
                                            if (response.isSuccessful()) {
                                                JSONObject reply = new JSONObject(response.body().string());

                                                // optString gives "" when the reply has no
                                                // access_token field.
                                                final String googleAccessToken = reply.optString("access_token");
                                                // Stops if the activity reference is gone or the
                                                // activity is finishing, so no backend call starts
                                                // for a closed screen.
                                                if (mCallingActivity == null || mCallingActivity.isFinishing()) {
                                                    return;
                                                }

                                                mCallingActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // HVG360Manager.google is started from the UI
                                                        // thread, and its reply is posted back to the UI
                                                        // thread again.
                                                        HVG360Manager.google(googleAccessToken, new HVG360Manager.ResultListener() {
                                                            @Override
                                                            public void onReceive(int responseCode, final Object result) {
                                                                mCallingActivity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // A non-empty result opens MainActivity. On this
                                                                        // path the login screen is not finished.
                                                                        if (!TextUtils.isEmpty((String) result)) {
                                                                            StatisticsManager.sendEvent(mCallingActivity, "Login", "google");
                                                                            HVGApplication.identifyCustomerIOUser();
                                                                            mCallingActivity.startActivity(new Intent(mCallingActivity, MainActivity.class));
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // A reply that is not successful logs the HTTP
                                                // message and goes to showError.
                                                Log.e("GoogleListener", response.message());
                                                showError(response.message());
                                            }
                                        } catch (JSONException e) {
                                            // A body that is not valid JSON ends here and also
                                            // goes to showError.
                                            Log.e("GoogleListener", "Parse access token", e);
                                            showError(e.getMessage());
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        showError(result.getStatus().getStatusMessage());
                    }
            }
        }

        private void showError(final String message) {
            // Revokes Google access through mClient, but only while the client is connected.
            if (mClient.isConnected()) {
                Auth.GoogleSignInApi.revokeAccess(mClient);
            }
        }

        public void start() {
            // setGoogleApiClient and setCallingActivity must have run first. The result returns
            // through the activity's onActivityResult with code 113.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mClient);
            mCallingActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }


}
