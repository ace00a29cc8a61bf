/*
 * Runs media through an ExoPlayer-based decoder for a web page and reports back through webHost.
 * Page calls such as load, play, pause, seek and the track setters mostly post their work to the
 * handler, while decoder callbacks for state, timeline, format, cues, speed and errors become
 * state strings, events and metadata. load stores the request and either reloads through
 * eventSource at once or waits for play; attachPlayer adopts a decoder and registers listeners on
 * it, and release removes them. Flags such as ready, isDvr, dvrOffset, metaSent and seekPending
 * carry state between posted tasks and callbacks.
 */
package com.longtailvideo.jwplayer.core.providers;

import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.longtailvideo.jwplayer.R;
import com.longtailvideo.jwplayer.ads.AdManager;
import com.longtailvideo.jwplayer.ads.AdPlaybackListener;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.analytics.AnalyticsTracker;
import com.longtailvideo.jwplayer.core.playback.AdPlaybackController;
import com.longtailvideo.jwplayer.core.playback.TextTrackLoader;
import com.longtailvideo.jwplayer.exoplayer.AdaptiveQualityController;
import com.longtailvideo.jwplayer.exoplayer.ExoPlaybackController;
import com.longtailvideo.jwplayer.exoplayer.MediaEventSource;
import com.longtailvideo.jwplayer.exoplayer.PlaybackControl;
import com.longtailvideo.jwplayer.exoplayer.PlayerCallbacks;
import com.longtailvideo.jwplayer.fullscreen.FullscreenController;
import com.longtailvideo.jwplayer.freewheel.FwController;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevelFactory;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.source.MediaUrlType;
import com.longtailvideo.jwplayer.util.StringResolver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Media provider that makes use of a platform decoder.
 */
public final class Html5Provider extends BaseProvider implements MediaEventSource.Listener, PlayerCallbacks.TimelineListener, PlayerCallbacks.PlaybackParametersListener, ExoPlaybackController.CueListener, ExoPlaybackController.FormatListener, ExoPlaybackController.PlaybackParametersListener, ProviderEventSink {

    // Host for posting work asynchronously
    private Handler handler;

    /**
     * Read in the BUFFERING case of onStateChanged, where either flag being true stops the
     * BUFFERING report and both are cleared while not ready.
     */
    public boolean buffering;
    public boolean paused;

    PlaybackControl playbackControl;

    public boolean isLive;

    public boolean isDetached = false;

    /**
     * Copy-on-write set, so the loops in posted tasks and in onError can iterate while listeners
     * are added; a listener added twice is kept once.
     */
    private CopyOnWriteArraySet<PlaybackListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Set from autoStart by load and cleared by play after onResume is sent; while true, the
     * BUFFERING case of onStateChanged does nothing.
     */
    private boolean ready;
    /**
     * Start offset in milliseconds passed to reload, or -1 when none was given.
     */
    public long startPosition = -1;
    float playbackRate = 1f;
    /**
     * Subtitle track chosen before a quality manager existed; attachPlayer reapplies it and
     * release resets it to -1.
     */
    int subtitlesTrack = -1;
    private TextTrackLoader textTrackLoader;
    FullscreenController fullscreenController;
    public ExoPlaybackController mediaPlayer;
    boolean isDvr;
    public int[] subtitleTracks;
    public AdaptiveQualityController qualityManager;
    public MediaEventSource eventSource;
    public FwController fwController;
    public AdManager adManager;
    private AdPlaybackController adPlayer;
    boolean loadable;
    private AnalyticsTracker analytics;
    private StringResolver stringResolver;
    /**
     * metaSent limits onStateChanged to one metadata report per load; seekPending, set by seek,
     * makes the next READY state emit seeked.
     */
    boolean metaSent, seekPending;
    private PlaybackEventHandler eventHandler;
    /**
     * defaultSeekDone limits the DVR jump to the default position to once per reset;
     * defaultPosition is the timeline's default position in milliseconds and decides DVR mode.
     */
    private boolean defaultSeekDone;
    private long defaultPosition;
    /**
     * Content type inferred from the media type in load and reused by reload.
     */
    int contentType;

    /**
     * Forwards the new config to eventSource as well, which the constructor must have set.
     */
    @Override
    public final void setConfig(PlayerConfig config) {
        super.setConfig(config);
        eventSource.setConfig(config);
    }

    /**
     * Player states reported to the page; toString yields the prefixed label, e.g. states.PLAYING.
     */
    private enum PlayerState {
        PLAYING("PLAYING"),
        BUFFERING("BUFFERING"),
        READY("READY"),
        COMPLETE("COMPLETE");

        private String label;

        PlayerState(String name) {
            label = "states." + name;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * Only stores its collaborators and registers the first listener; no decoder exists until
     * attachPlayer is called.
     */
    public Html5Provider(Handler handler, MediaEventSource eventSource, AnalyticsTracker analytics, PlayerConfig config, FullscreenController fullscreenController, StringResolver stringResolver, PlaybackListener listener) {
        super(config);
        this.handler = handler;
        this.eventSource = eventSource;
        this.analytics = analytics;
        this.fullscreenController = fullscreenController;
        this.stringResolver = stringResolver;

        listeners.add(listener);
    }

    @Override
    public final void loadMedia(String mediaType, boolean isStreaming, int contentType, Map<String, String> extraParams, long seekPos) {

        eventSource.listener = this;

        eventSource.loadSource(mediaType, isStreaming, seekPos, true, contentType, extraParams, playbackRate);
    }

    /**
     * Reloads with the stored source URL, extra parameters, content type and start offset, so load
     * must have run first.
     */
    public final void reload(boolean isStreaming) {
        loadMedia(getSourceUrl(), isStreaming, contentType, getExtraParams(), startPosition);
    }

    /**
     * Tears down in order: ad player, text-track resources, playback flags, the event source, then
     * the listeners this object registered on mediaPlayer before dropping it. isFullRelease is
     * passed on to eventSource.reset.
     */
    public final void release(boolean isFullRelease) {
        releaseAdPlayer();
        releaseTextTrack();
        resetPlaybackState();
        adPlayer = null;
        textTrackLoader = null;

        eventSource.reset(isFullRelease);
        eventSource.listener = null;

        if (mediaPlayer != null) {
            mediaPlayer.playbackParametersListeners.remove(this);
            mediaPlayer.playerListeners.remove(this);
            mediaPlayer.cueListeners.remove(this);
            mediaPlayer.removeFormatListener(this);
            mediaPlayer.removeEventListener(eventHandler);
            mediaPlayer.timelineListeners.remove(this);
            mediaPlayer.metadataListener = null;
            mediaPlayer = null;
        }
        // Cleared so a later attachPlayer does not reapply an old subtitle choice.
        subtitlesTrack = -1;
    }

    @Override
    public final void attachPlayer(ExoPlaybackController decoder) {
        mediaPlayer = decoder;
        playbackControl = decoder.wrapper;
        mediaPlayer.addEventListener((PlayerCallbacks.PlaybackParametersListener) this);
        mediaPlayer.addFormatListener((ExoPlaybackController.FormatListener) this);
        mediaPlayer.timelineListeners.add(this);

        // Configure the event handler to deal with any player events
        eventHandler = new PlaybackEventHandler(webHost, analytics, getProviderId());

        mediaPlayer.addCueListener((ExoPlaybackController.CueListener) this);

        mediaPlayer.metadataListener = eventHandler;

        mediaPlayer.addEventListener(eventHandler);
        mediaPlayer.playbackParametersListeners.add(this);

        qualityManager = new AdaptiveQualityController(mediaPlayer, webHost, getProviderId());

        // Applies a subtitle choice made through setSubtitlesTrack before this manager existed.
        if (subtitlesTrack != -1) {
            qualityManager.setTrack(AdaptiveQualityController.TRACK_SUBTITLES, subtitlesTrack);
        }

        // Re-applies the configured mute state and starts text-track loading for the new decoder.
        mute(config.getMute());
        loadTextTrack();

        // Posted, so eventSource receives the config in a later handler task rather than during
        // attachment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventSource.setConfig(config);
            }
        });
    }

    /**
     * Pauses and releases the ad playback controller if one exists; clearing the field lets the
     * READY case of onStateChanged create a new one later.
     */
    final void releaseAdPlayer() {
        if (adPlayer != null) {
            adPlayer.pause();
            adPlayer.release();
            adPlayer = null;
        }
    }

    @Override
    public final void onAdFinished() {
        releaseAdPlayer();
        if (textTrackLoader != null) {
            textTrackLoader.stop();
            textTrackLoader.release();
            textTrackLoader = null;
        }
    }

    /**
     * Releases the loader but keeps the instance, which loadTextTrack reuses and calls load on
     * again.
     */
    public final void releaseTextTrack() {
        if (textTrackLoader != null) {
            textTrackLoader.release();
        }
    }

    @Override
    public final void onStateChanged(boolean playWhenReady, int state) {

        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                if (!buffering && !paused && !isReady()) {
                    releaseAdPlayer();
                    webHost.triggerState(getProviderId(), PlayerState.BUFFERING.toString());
                } else if (!isReady()) {
                    // A flag suppressed the report; both flags are cleared so the next buffering
                    // state while not ready is reported.
                    releaseAdPlayer();
                    buffering = false;
                    paused = false;
                }
                break;
            case ExoPlayer.STATE_ENDED: {
                releaseAdPlayer();
                releaseTextTrack();
                // With ads enabled, the ad manager decides when playback is complete
                AdManager manager = adManager;
                // Content completion is signalled to the ads loader and scheduler; COMPLETE is
                // left to the completion handler, which runs here only when no ads remain pending.
                if (manager != null) {
                    if (manager.adsLoader != null) {
                        manager.adsLoader.contentComplete();
                    }
                    if (manager.adScheduler != null) {
                        manager.adScheduler.notifyContentComplete();
                        if (!manager.adScheduler.hasPendingAds()) {
                            manager.completionHandler.handleCompletion();
                        }
                    }
                } else {
                    // Without an ad manager the end of content is reported as COMPLETE at once.
                    onPlaybackEnded();
                }
                break;
            }
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_READY:
                // If the player was in seek state but is now ready, signal that it seeked.
                updateDvrState();

                // First READY after a seek: any ad playback controller is paused, created first if
                // needed, and then seeked is emitted to the page.
                if (seekPending) {
                    seekPending = false;
                    if (mediaPlayer != null) {
                        if (adPlayer == null) {
                            adPlayer = new AdPlaybackController(webHost, this);
                        }
                        adPlayer.pause();
                    }
                    webHost.evaluate("triggerEvent('seeked', " + JSONObject.quote(getProviderId()) + ");");
                }

                // Send metadata only once per load
                if (!metaSent) {
                    // Long division happens before widening, so the values are whole seconds:
                    // 65400 ms gives 65.0, and a live -1 from getPosition gives 0.
                    double position = getCurrentPosition() / 1000;
                    double duration = getDuration() / 1000;
                    double buffer = getPosition() / 1000;

                    webHost.sendMetadata(getProviderId(), buffer, position, duration);
                    metaSent = true;
                }

                // playWhenReady separates starting playback from a paused READY, which reports
                // nothing further.
                if (playWhenReady) {
                    // For DVR the first play-ready jumps to the default position and leaves the
                    // switch, so PLAYING is not reported on that pass; defaultSeekDone keeps this
                    // to once until resetPlaybackState.
                    if (!defaultSeekDone && isDvr) {
                        mediaPlayer.player.seekToDefaultPosition();
                        defaultSeekDone = true;
                        break;
                    }
                    // Listeners get onBeforeLoad and any ad playback controller resumes before
                    // PLAYING is reported.
                    notifyBeforeLoad();
                    if (mediaPlayer != null) {
                        if (adPlayer == null) {
                            adPlayer = new AdPlaybackController(webHost, this);
                        }
                        adPlayer.resume();
                    }
                    // Keeps the manager's player in step with mediaPlayer, which onVideoFormat
                    // reads through qualityManager.player.
                    qualityManager.player = mediaPlayer;
                    if (!qualityManager.initialized) {
                        // Renderer indices 0, 1 and 2 are read as video, audio and subtitle
                        // tracks, as in isAudioFile and onVideoFormat.
                        List<Format> videoFormats = mediaPlayer.getTrackFormats(0);
                        List<Format> audioFormats = mediaPlayer.getTrackFormats(1);
                        List<Format> subtitles = mediaPlayer.getTrackFormats(2);
                        // Track lists are handed over only once video or audio formats are known;
                        // otherwise initialized stays false and the next READY with playWhenReady
                        // tries again.
                        if (videoFormats.size() > 0 || audioFormats.size() > 0) {
                            qualityManager.setVideoFormats(videoFormats);
                            qualityManager.setAudioFormats(audioFormats);
                            qualityManager.setSubtitleFormats(subtitles);
                            qualityManager.initialized = true;
                        }
                    }

                    // Reported on every READY with playWhenReady, not only the first.
                    webHost.triggerState(getProviderId(), PlayerState.PLAYING.toString());
                    webHost.setPlaying(true);
                }

        }
    }

    @Override
    public final void play() {
        super.play();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    for (PlaybackListener listener : listeners) {
                        listener.onResume();
                    }
                    setReady(false);
                }
                if (fwController != null) {
                    fwController.onContentPlay(playbackControl);
                } else {

                    if (adManager != null) {
                        AdManager manager = adManager;
                        // Content may resume when there is no scheduler or the scheduler allows
                        // it.
                        boolean resumeContent = manager.adScheduler == null || manager.adScheduler.canPlayContent();

                        if (!resumeContent) {
                            for (AdPlaybackListener adListener : manager.playbackListeners) {
                                adListener.onContentPlayRequested();
                            }
                            if (adManager != null) {
                                return;
                            }
                        }
                    }
                    // Text tracks are loaded before starting; this does nothing without a decoder.
                    loadTextTrack();
                    if (playbackControl != null) {
                        playbackControl.start();
                    }
                    // No decoder yet but the source is loadable: flags are reset, state is
                    // released without a full release, and the media is reloaded as streaming.
                    if (playbackControl == null && loadable) {
                        resetPlaybackState();
                        release(false);
                        reload(true);
                    }
                }
            }
        });
    }

    @Override
    public final void onPlaybackEnded() {
        webHost.triggerState(getProviderId(), PlayerState.COMPLETE.toString());
    }

    @Override
    public final void onError(Exception e) {
        Throwable cause = e;
        // Stops at the first cause that is not an ExoPlaybackException or has no cause, e.g. an
        // ExoPlaybackException wrapping an IOException ends at the IOException.
        while (cause.getCause() != null && cause instanceof ExoPlaybackException) {
            cause = cause.getCause();
        }
        String errorMessage = null;
        // Order matters: InvalidResponseCodeException is a kind of HttpDataSourceException, which
        // is an IOException, so the narrower checks come first.
        if (cause instanceof UnrecognizedInputFormatException) {
            errorMessage = stringResolver.resolve(R.string.jw_error_unrecognized_input_format_exception);
        } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
            // ExoPlayer 2.14 gives the failed decoder as codecInfo, null when no suitable decoder was found
            MediaCodecInfo decoder = ((MediaCodecRenderer.DecoderInitializationException) cause).codecInfo;
            // A decoder failure with a named decoder keeps errorMessage null and so falls back to
            // the exception message.
            if (decoder == null) {
                errorMessage = stringResolver.resolve(R.string.jw_error_decoder_initialization_exception);
            }
        } else if (cause instanceof IllegalArgumentException) {
            errorMessage = stringResolver.resolve(R.string.jw_error_illegal_argument_exception);
        } else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
            errorMessage = stringResolver.resolve(R.string.jw_error_invalid_response_code_exception);
        } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
            errorMessage = stringResolver.resolve(R.string.jw_error_http_data_source_exception);
        } else if (cause instanceof IOException) {
            errorMessage = stringResolver.resolve(R.string.jw_error_io_exception);
        }
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = e.getMessage();
        }

        webHost.triggerError(getProviderId(), errorMessage, e);

        for (PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Callbacks for the host: onError after each reported error, onResume when a ready flag is
     * consumed or a load does not autostart, onBeforeLoad before PLAYING is reported.
     */
    public interface PlaybackListener {
        public void onError(Exception e);
        public void onResume();
        public void onBeforeLoad();
    }

    @Override
    public final void pause() {
        super.pause();
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseAdPlayer();
                if (fwController != null) {
                    fwController.onContentPause();
                }
                if (mediaPlayer != null) {
                    if (playbackControl != null && playbackControl.canPause()) {
                        playbackControl.pause();
                    }
                }
            }
        });
    }

    @Override
    public final void load(final String providerId, final String sourceUrl, final String mediaType, final String extraParamsJSON, final boolean loadable, final float startPosition, final boolean autoStart, final float playbackRate) {
        super.load(providerId, sourceUrl, mediaType, extraParamsJSON, loadable, startPosition, autoStart, playbackRate);

        handler.post(new Runnable() {
            @Override
            public void run() {
                setReady(autoStart);
                // Without autostart, listeners are told to resume at once; with autostart, play
                // sends onResume later.
                if (!autoStart) {
                    for (PlaybackListener listener : listeners) {
                        listener.onResume();
                    }
                }
                webHost.setPlaying(false);

                metaSent = false;
                seekPending = false;
                Html5Provider.this.loadable = loadable;
                contentType = MediaUrlType.inferContentType(mediaType);
                Html5Provider.this.startPosition = startPosition != -1 ? (int)(startPosition * 1000) : -1;
                Html5Provider.this.playbackRate = playbackRate;
                // A non-loadable source is reloaded right away after a full release; a loadable
                // one only gets zeroed metadata and waits for play.
                if (!Html5Provider.this.loadable) {
                    resetPlaybackState();
                    release(true);
                    reload(false);
                } else {
                    webHost.sendMetadata(getProviderId(), 0, 0, 0);
                }
            }
        });
    }

    @Override
    public final void stop() {
        super.stop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                release(true);
            }
        });
    }

    @Override
    public final void setPlaybackRate(float rate) {
        super.setPlaybackRate(rate);
        if (mediaPlayer != null) {
            mediaPlayer.setPlaybackSpeed(rate);
        }
    }

    @Override
    public final synchronized void onPlaybackParameters(PlaybackParameters playbackParameters) {
        if (playbackParameters == null) {
            setPlaybackRate(1);
        } else {
            playbackRate = playbackParameters.speed;
            if (webHost != null) {
                webHost.sendPlaybackRate(getProviderId(), playbackParameters.speed);
            }
        }
    }

    @Override
    public final boolean setFullscreen(final boolean fullscreen) {
        super.setFullscreen(fullscreen);
        handler.post(new Runnable() {
            @Override
            public void run() {
                FullscreenController controller = fullscreenController;
                if (controller.fullscreenHandler != null) {
                    if (fullscreen) {
                        controller.fullscreenHandler.onFullscreenRequested();
                    } else {
                        controller.fullscreenHandler.onFullscreenExitRequested();
                    }
                }
            }
        });

        return true;
    }

    @Override
    public final void setQuality(final int quality) {
        super.setQuality(quality);
        handler.post(new Runnable() {
            @Override
            public void run() {
                qualityManager.setTrack(AdaptiveQualityController.TRACK_QUALITY, quality);
            }
        });
    }

    @Override
    public final void setAudioTrack(final int track) {
        super.setAudioTrack(track);
        handler.post(new Runnable() {
            @Override
            public void run() {
                qualityManager.setTrack(AdaptiveQualityController.TRACK_AUDIO, track);
            }
        });
    }

    @Override
    public final void mute(final boolean mute) {
        super.mute(mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    mediaPlayer.player.setVolume(mute ? 0f : 1f);
                }
            }
        });
    }

    @Override
    public final boolean isAudioFile() {
        super.isAudioFile();

        List<Format> aFmts = mediaPlayer.getTrackFormats(1);
        List<Format> vFmts = mediaPlayer.getTrackFormats(0);
        List<Format> sFmts = mediaPlayer.getTrackFormats(2);

        return !aFmts.isEmpty() && vFmts.isEmpty() && sFmts.isEmpty();
    }

    @Override
    public final boolean supportsSource(MediaSource source) {
        return source.getType() != null;
    }

    @Override
    public final void setSubtitlesTrack(final int trackIndex) {
        super.setSubtitlesTrack(trackIndex);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (qualityManager != null) {
                    qualityManager.setTrack(AdaptiveQualityController.TRACK_SUBTITLES, trackIndex);
                }
                subtitlesTrack = trackIndex;
            }
        });
    }

    /**
     * The playback position, relative to the live edge for DVR streams
     *
     * @return Time in millis (-1 for live streaming)
     */
    @Override
    public final synchronized long getPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        if (isLive && !isDvr) {
            return -1;
        }
        // For DVR the position is the negative offset from the live edge set by seek, or -1 before
        // any seek.
        if (isDvr) {
            return dvrOffset;
        }
        return mediaPlayer.player.getCurrentPosition();
    }

    /**
     * The total duration of the media
     *
     * @return Time in millis (-1 for live streaming)
     */
    @Override
    public final synchronized long getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        if (isLive && !isDvr) {
            return -1;
        }
        // DVR durations are returned negated, so callers use Math.abs to get the window length.
        if (isDvr) {
            return -1 * mediaPlayer.getDuration();
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public final synchronized long getCurrentPosition() {
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.player.getCurrentPosition();
    }

    @Override
    public final void seekTo(final long position) {
        ExoPlaybackController decoder = mediaPlayer;
        if (decoder != null) {
            decoder.seekTo(position);
        } else {
            // Wait on a separate thread until a player is attached
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (mediaPlayer == null) {
                            Thread.sleep(200);
                        }
                        mediaPlayer.seekTo(position);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Clears live and DVR detection so the next timeline or READY state recomputes it; dvrOffset
     * returns to -1.
     */
    final void resetPlaybackState() {
        isDvr = false;
        isLive = false;
        defaultPosition = 0l;
        defaultSeekDone = false;
        dvrOffset = -1;
    }

    @Override
    public final void onTimelineChanged(Timeline timeline) {
        // Nothing to report for an empty timeline
        if (timeline.isEmpty()) {
            return;
        }
        Timeline.Window window = new Timeline.Window();
        timeline.getWindow(0, window);
        defaultPosition = window.getDefaultPositionMs();
        webHost.sendTime(getProviderId(), (double)(defaultPosition / 1000));
        updateDvrState();
    }

    private void updateDvrState() {
        isLive = !mediaPlayer.isVod;
        // DVR means live with a default position beyond 120000 ms: 300000 gives DVR, 60000 plain
        // live.
        isDvr = isLive && defaultPosition > 120000;
    }

    @Override
    public final boolean isLoadable() {
        return loadable;
    }

    @Override
    public final int getContentType() {
        return contentType;
    }

    private void notifyBeforeLoad() {
        for (PlaybackListener listener : listeners) {
            listener.onBeforeLoad();
        }
    }

    /**
     * Negative distance in milliseconds from the end of the DVR window after the last seek, -1
     * otherwise; getPosition returns it for DVR.
     */
    long dvrOffset = -1;

    @Override
    public final void seek(final float position) {
        super.seek(position);
        handler.post(new Runnable() {
            @Override
            public void run() {
                seekPending = true;
                float convertedPosition = position * 1000;
                // Negative positions count back from the end; -25000 requests the default position
                if (!(convertedPosition >= 0) && convertedPosition != -25000) {
                    // When convertedPosition + 1 is a multiple of 1000, one millisecond is
                    // dropped: -10001 counts back 10000. Otherwise -10000 with a duration of
                    // 600000 gives 590000.
                    if ((convertedPosition + 1) % 1000 == 0) {
                        convertedPosition = Math.abs(getDuration()) - Math.abs(convertedPosition + 1);
                    } else {
                        convertedPosition = Math.abs(getDuration()) - Math.abs(convertedPosition);
                    }
                }
                releaseAdPlayer();
                int millis = (int) convertedPosition;
                // The upper bound keeps the int cast in range; without a decoder the seek is
                // dropped but still marked pending.
                if (mediaPlayer != null && convertedPosition < Integer.MAX_VALUE) {
                    if (isDvr && (convertedPosition == -25000)) {
                        dvrOffset = -1;
                        mediaPlayer.player.seekToDefaultPosition();
                    } else {
                        mediaPlayer.seekTo(millis);
                        mediaPlayer.setPlayWhenReady(true);
                        // Records the distance back from the end: with a duration of 600000,
                        // seeking to 540000 stores -60000.
                        dvrOffset = -1 * (long) (Math.abs(getDuration()) - convertedPosition);

                    }
                }

            }
        });
    }

    /**
     * Needs a decoder; the loader is created once and reused until onAdFinished drops it.
     */
    private void loadTextTrack() {
        if (mediaPlayer == null) {
            return;
        }
        if (textTrackLoader == null) {
            textTrackLoader = new TextTrackLoader(webHost, mediaPlayer, this);
        }
        textTrackLoader.load();
    }

    /**
     * Accessed under the instance lock, which load, play and onStateChanged share through these
     * accessors.
     */
    final synchronized boolean isReady() {
        return ready;
    }

    final synchronized void setReady(boolean ready) {
        this.ready = ready;
    }


    @Override
    public final void onVideoFormat(Format format) {
        if (qualityManager.player.getTrackFormats(0).size() <= 1) {
            return;
        }
        String mode = "auto";
        boolean auto = qualityManager.selectedTracks[0] == 0;
        String basis = auto ? "'auto'" : "'manual'";
        QualityLevel level = null;
        // Matches the format to a known level by width, height and bitrate; a format with no match
        // gets a simple level built from those three values.
        for (QualityLevel ql : qualityManager.qualityLevels) {
            if (ql.getWidth() == format.width && ql.getHeight() == format.height && ql.getBitrate() == format.bitrate) {
                level = ql;
                break;
            }
        }

        if (level == null) {
            level = QualityLevelFactory.constructSimpleQualityLevel(format.width, format.height, format.bitrate);
        }
        webHost.evaluate("triggerEvent('visualQuality', " + JSONObject.quote(getProviderId()) + ", " + basis + ", " + level.toJson() + ", '" + mode + "');");
    }

    @Override
    public final void onAudioFormat(Format format) {

    }

    @Override
    public final void onCuesChanged(List<Cue> cues, boolean trackChanged) {
        if (!trackChanged) {
            if (!qualityManager.cuesLoaded && cues.size() > 0) {
                qualityManager.setTrack(AdaptiveQualityController.TRACK_SUBTITLES, qualityManager.selectedTracks[AdaptiveQualityController.TRACK_SUBTITLES]);
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }
}
