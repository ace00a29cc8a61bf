// Stand-in for the JW Player SDK's QualityLevel (com.longtailvideo.jwplayer.media.adaptive), which
// the registry does not serve: one video quality, and its JSON for the player page.
package com.longtailvideo.jwplayer.media.adaptive;

public class QualityLevel {
    private final int width;
    private final int height;
    private final int bitrate;

    QualityLevel(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String toJson() {
        return "{\"width\":" + width + ",\"height\":" + height + ",\"bitrate\":" + bitrate + "}";
    }
}
