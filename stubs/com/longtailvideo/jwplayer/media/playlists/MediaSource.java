// Stand-in for the JW Player SDK's MediaSource (com.longtailvideo.jwplayer.media.playlists), which
// the registry does not serve: a playlist source read from its JSON; its type is null when unset.
package com.longtailvideo.jwplayer.media.playlists;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSource {
    private final String type;

    private MediaSource(String type) {
        this.type = type;
    }

    public static MediaSource parseJson(String json) throws JSONException {
        JSONObject source = new JSONObject(json);
        return new MediaSource(source.isNull("type") ? null : source.getString("type"));
    }

    public String getType() {
        return type;
    }
}
