// Stand-in for the JW Player SDK's MediaUrlType (com.longtailvideo.jwplayer.media.source), which the
// registry does not serve: the ExoPlayer content type (C.TYPE_*) of a media type or URL.
package com.longtailvideo.jwplayer.media.source;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class MediaUrlType {
    private MediaUrlType() {
    }

    public static int inferContentType(String mediaType) {
        String type = mediaType == null ? "" : mediaType.toLowerCase(Locale.ROOT);
        if (type.contains("dash") || type.contains(".mpd")) {
            return C.TYPE_DASH;
        }
        if (type.contains("hls") || type.contains("m3u8")) {
            return C.TYPE_HLS;
        }
        if (type.contains(".ism")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
