// Stand-in for the JW Player SDK's AdaptiveQualityController (com.longtailvideo.jwplayer.exoplayer),
// which the registry does not serve: keeps the formats it is given (video ones as quality levels)
// and the track chosen of each kind; it switches no tracks in the player.
package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer2.Format;
import com.longtailvideo.jwplayer.core.JavascriptHost;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdaptiveQualityController {
    /** Kinds of track, also the indexes into selectedTracks; quality 0 is the automatic choice. */
    public static final int TRACK_QUALITY = 0;
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_SUBTITLES = 2;

    public ExoPlaybackController player;
    public boolean initialized;
    /** Set once a subtitle track is chosen while subtitle formats are known. */
    public boolean cuesLoaded;
    public final int[] selectedTracks = new int[3];
    public final List<QualityLevel> qualityLevels = new CopyOnWriteArrayList<>();
    public List<Format> audioFormats = new ArrayList<>();
    public List<Format> subtitleFormats = new ArrayList<>();

    public AdaptiveQualityController(ExoPlaybackController player, JavascriptHost host, String providerId) {
        this.player = player;
    }

    public void setTrack(int kind, int index) {
        selectedTracks[kind] = index;
        if (kind == TRACK_SUBTITLES && !subtitleFormats.isEmpty()) {
            cuesLoaded = true;
        }
    }

    public void setVideoFormats(List<Format> formats) {
        qualityLevels.clear();
        for (Format format : formats) {
            qualityLevels.add(QualityLevelFactory.constructSimpleQualityLevel(format.width, format.height, format.bitrate));
        }
    }

    public void setAudioFormats(List<Format> formats) {
        audioFormats = formats;
    }

    public void setSubtitleFormats(List<Format> formats) {
        subtitleFormats = formats;
    }
}
