// Stand-in for the JW Player SDK's QualityLevelFactory (com.longtailvideo.jwplayer.media.adaptive),
// which the registry does not serve: makes a quality level from a format's size and bitrate.
package com.longtailvideo.jwplayer.media.adaptive;

public final class QualityLevelFactory {
    private QualityLevelFactory() {
    }

    public static QualityLevel constructSimpleQualityLevel(int width, int height, int bitrate) {
        return new QualityLevel(width, height, bitrate);
    }
}
