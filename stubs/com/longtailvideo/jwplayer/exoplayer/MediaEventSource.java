// Stand-in for the JW Player SDK's MediaEventSource (com.longtailvideo.jwplayer.exoplayer), which the
// registry does not serve: for each load a provider asks for it builds an ExoPlayer (served
// exoplayer-core) on the calling thread's looper, gives it the URL (ExoPlayer picks the source by it,
// so the content type and extra params go unused; progressive files only, its DASH/HLS modules are
// not dependencies), the start position, the speed and whether to play once ready (a streaming
// load), hands it to the listener and prepares it. A reset releases the player.
// Audio goes out through ExoPlayer's own sink and the platform AudioTrack, whose Robolectric shadow
// counts every frame written as played at once; PacedAudioSink alone stands in for the device's
// playback pace: it takes no more than a second ahead of a clock (SystemClock) that runs while the
// sink plays, and reports that clock as the position.
package com.longtailvideo.jwplayer.exoplayer;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.util.Util;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;

import java.nio.ByteBuffer;
import java.util.Map;

public class MediaEventSource {
    /** A provider that plays what this source loads. */
    public interface Listener {
        void attachPlayer(ExoPlaybackController player);

        void onError(Exception e);
    }

    private final Context context;
    public volatile Listener listener;
    public volatile PlayerConfig config;
    /** The player of the last load; null after a reset. */
    public volatile SimpleExoPlayer player;

    public MediaEventSource(Context context) {
        this.context = context;
    }

    public void loadSource(String url, boolean isStreaming, long seekPosition, boolean prepare, int contentType,
                           Map<String, String> extraParams, float playbackRate) {
        reset(false);
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams, boolean offload) {
                return new PacedAudioSink(super.buildAudioSink(context, floatOutput, playbackParams, offload));
            }
        }).build();
        player.setMediaItem(MediaItem.fromUri(url), Math.max(seekPosition, 0));
        player.setPlaybackParameters(new PlaybackParameters(playbackRate));
        player.setPlayWhenReady(isStreaming);
        listener.attachPlayer(new ExoPlaybackController(player, true)); // a progressive file is on demand
        if (prepare) {
            player.prepare();
        }
    }

    public void setConfig(PlayerConfig config) {
        this.config = config;
    }

    public void reset(boolean fullRelease) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** ExoPlayer's sink, paced to the clock; see the top of this file. */
    private static final class PacedAudioSink extends ForwardingAudioSink {
        private long playedUs; // media time at clockMs
        private long clockMs; // when playedUs was taken
        private long endUs; // end of the audio written since the last flush
        private boolean playing, started;
        private long bytesPerSecond;

        PacedAudioSink(AudioSink sink) {
            super(sink);
        }

        private long positionUs() {
            return playedUs + (playing ? (SystemClock.elapsedRealtime() - clockMs) * 1000 : 0);
        }

        @Override
        public void configure(Format format, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
            bytesPerSecond = (long) Util.getPcmFrameSize(format.pcmEncoding, format.channelCount) * format.sampleRate;
            super.configure(format, specifiedBufferSize, outputChannels);
        }

        @Override
        public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int count) throws InitializationException, WriteException {
            if (!started) {
                playedUs = presentationTimeUs;
                clockMs = SystemClock.elapsedRealtime();
                started = true;
            }
            if (presentationTimeUs > positionUs() + C.MICROS_PER_SECOND) {
                return false;
            }
            endUs = Math.max(endUs, presentationTimeUs + buffer.remaining() * C.MICROS_PER_SECOND / bytesPerSecond);
            return super.handleBuffer(buffer, presentationTimeUs, count);
        }

        @Override
        public long getCurrentPositionUs(boolean sourceEnded) {
            long sinkUs = super.getCurrentPositionUs(sourceEnded);
            return sinkUs == CURRENT_POSITION_NOT_SET || !started ? CURRENT_POSITION_NOT_SET : Math.min(positionUs(), endUs);
        }

        @Override
        public boolean hasPendingData() {
            return super.hasPendingData() || positionUs() < endUs;
        }

        @Override
        public boolean isEnded() {
            return super.isEnded() && positionUs() >= endUs;
        }

        @Override
        public void play() {
            clockMs = SystemClock.elapsedRealtime();
            playing = true;
            super.play();
        }

        @Override
        public void pause() {
            playedUs = positionUs();
            playing = false;
            super.pause();
        }

        @Override
        public void flush() {
            started = false;
            endUs = 0;
            super.flush();
        }

        @Override
        public void reset() {
            playing = false;
            flush();
            super.reset();
        }
    }
}
