// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-core), which the registry does
// not serve. There is no Graph service here: the "me" request answers, on the main thread, with the
// fields asked for ("fields" parameter) of the profile the sign-in granted, or with null when it
// granted none.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here, where the SDK's executeAsync returns a GraphRequestAsyncTask and
     * queries the network; this stub builds the answer at once and posts only the callback.
     */
    public void executeAsync() {
        JSONObject profile = accessToken == null ? null : accessToken.profile;
        JSONObject answer = null;
        if (profile != null) {
            answer = new JSONObject();
            String fields = parameters.getString("fields");
            try {
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    if (profile.has(field.trim())) {
                        answer.put(field.trim(), profile.get(field.trim()));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final JSONObject object = answer;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse(object)));
    }
}
