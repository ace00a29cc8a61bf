// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-core), which the registry
// does not serve: handed to a Graph request's callback with the answer; the app reads nothing from it.
package com.facebook;

import org.json.JSONObject;

/**
 * The SDK's GraphResponse offers getJSONObject and getError; this stub has neither.
 */
public final class GraphResponse {
    /** The answer, or null when the request had none. */
    public final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }
}
