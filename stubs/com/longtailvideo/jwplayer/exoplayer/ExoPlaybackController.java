// Stand-in for the JW Player SDK's ExoPlaybackController (com.longtailvideo.jwplayer.exoplayer),
// which the registry does not serve: holds an ExoPlayer, hands seeking, speed and play/pause on to
// it, answers its track formats, and hands the player's state (playWhenReady with the playback
// state), errors, timeline and playback-parameter (speed) changes on to the listeners it is given;
// a speed change goes to playbackParametersListeners alone, so each listener hears it once.
package com.longtailvideo.jwplayer.exoplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ExoPlaybackController {
    public interface CueListener {
        void onCuesChanged(List<Cue> cues, boolean trackChanged);
    }

    public interface FormatListener {
        void onVideoFormat(Format format);

        void onAudioFormat(Format format);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface PlaybackParametersListener {
        void onPlaybackParameters(PlaybackParameters playbackParameters);
    }

    public interface MetadataListener {
        void onMetadata(Metadata metadata);
    }

    public final ExoPlayer player;
    public final PlaybackControl wrapper;
    /** False for a live stream. */
    public boolean isVod;
    public MetadataListener metadataListener;
    public final Set<PlayerCallbacks.PlayerListener> playerListeners = new CopyOnWriteArraySet<>();
    public final Set<PlayerCallbacks.TimelineListener> timelineListeners = new CopyOnWriteArraySet<>();
    public final Set<CueListener> cueListeners = new CopyOnWriteArraySet<>();
    public final Set<PlaybackParametersListener> playbackParametersListeners = new CopyOnWriteArraySet<>();
    public final Set<FormatListener> formatListeners = new CopyOnWriteArraySet<>();

    public ExoPlaybackController(ExoPlayer player, boolean isVod) {
        this.player = player;
        this.isVod = isVod;
        wrapper = new PlaybackControl(player);
        player.addListener(new Player.Listener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                for (PlayerCallbacks.PlayerListener listener : playerListeners) {
                    listener.onStateChanged(playWhenReady, state);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                for (PlayerCallbacks.PlayerListener listener : playerListeners) {
                    listener.onError(error);
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                for (PlayerCallbacks.TimelineListener listener : timelineListeners) {
                    listener.onTimelineChanged(timeline);
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                for (PlaybackParametersListener listener : playbackParametersListeners) {
                    listener.onPlaybackParameters(playbackParameters);
                }
            }
        });
    }

    public void addEventListener(PlayerCallbacks.PlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removeEventListener(PlayerCallbacks.PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void addFormatListener(FormatListener listener) {
        formatListeners.add(listener);
    }

    public void removeFormatListener(FormatListener listener) {
        formatListeners.remove(listener);
    }

    public void addCueListener(CueListener listener) {
        cueListeners.add(listener);
    }

    /** The formats of the current tracks of one kind: 0 video, 1 audio, 2 text. */
    public List<Format> getTrackFormats(int kind) {
        int trackType = kind == 0 ? C.TRACK_TYPE_VIDEO : kind == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        List<Format> formats = new ArrayList<>();
        TrackGroupArray groups = player.getCurrentTrackGroups();
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                if (MimeTypes.getTrackType(group.getFormat(j).sampleMimeType) == trackType) {
                    formats.add(group.getFormat(j));
                }
            }
        }
        return formats;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }
}
