/*
 * Wraps two playback engines behind one controller: an ExoPlayer for local files or direct URLs,
 * and a bound YouTube player for video IDs. It publishes the current track, playing flag,
 * position, duration and audio-quality telemetry as StateFlows. playTrack picks ExoPlayer when the
 * track has a local URI or audio URL and YouTube otherwise; an ExoPlayer error falls back to
 * YouTube when the track has a videoId. activeSource records which engine is driving, and the
 * listener callbacks, YouTube progress updates and position poller only write state for the
 * matching engine. A YouTube request made before bindYouTubePlayer is queued and played on
 * binding, and release must be called last to stop the poller and free the player and equalizer.
 */
package com.ralvarix.aura.playback

import android.content.Context
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.ralvarix.aura.domain.model.AudioQualityTelemetry
import com.ralvarix.aura.domain.model.AudioSource
import com.ralvarix.aura.domain.model.Track
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AuraPlayerController(
    private val context: Context,
    val equalizer: AuraEqualizer = AuraEqualizer()
) {
    /**
     * Built once in init; callers can read the player but cannot replace it.
     */
    var exoPlayer: ExoPlayer? = null
        private set

    /**
     * Only release cancels this scope; the position poller runs in it.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Holds a track whose YouTube playback was asked for before any player was bound; it is
     * cleared on binding or when playTrack switches to ExoPlayer.
     */
    private var pendingTrackToPlay: Track? = null

    // Which engine is active: EXO_PLAYER, YOUTUBE, or NONE
    var activeSource: ActivePlaybackSource = ActivePlaybackSource.NONE
        private set

    private val _currentTrack = MutableStateFlow<Track?>(null)
    val currentTrack: StateFlow<Track?> = _currentTrack

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _currentPositionSec = MutableStateFlow(0f)
    val currentPositionSec: StateFlow<Float> = _currentPositionSec

    private val _durationSec = MutableStateFlow(0f)
    val durationSec: StateFlow<Float> = _durationSec

    /**
     * Seed values shown until the first playTrack call replaces them through updateTelemetry.
     */
    private val _telemetry = MutableStateFlow(AudioQualityTelemetry("FLAC", 24, 96000, "2,840 kbps", true))
    val telemetry: StateFlow<AudioQualityTelemetry> = _telemetry

    /**
     * The player is built before the poller is launched, so the poller's first reads find it.
     */
    init {
        initExoPlayer()
        startPositionTracker()
    }

    private fun initExoPlayer() {
        val audioAttr = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        // Passing true lets ExoPlayer handle audio focus itself for these music attributes.
        exoPlayer = ExoPlayer.Builder(context)
            .setAudioAttributes(audioAttr, true)
            .build().apply {
                volume = 1.0f

                addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                        // ExoPlayer callbacks are ignored while YouTube is active, so the pause
                        // issued in playViaYouTube cannot clear YouTube's playing flag.
                        if (activeSource == ActivePlaybackSource.EXO_PLAYER) {
                            _isPlaying.value = isPlayingNow
                        }
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                // duration stays negative until it is known, hence the check; for
                                // example 245000 ms is published as 245.0 s.
                                val dur = duration
                                if (dur > 0) {
                                    _durationSec.value = dur / 1000f
                                }
                                // Runs on every transition to READY, so the equalizer follows the
                                // player's current audio session.
                                equalizer.attachToSession(audioSessionId)
                            }
                            Player.STATE_ENDED -> {
                                if (activeSource == ActivePlaybackSource.EXO_PLAYER) {
                                    _isPlaying.value = false
                                }
                            }
                            else -> Unit
                        }
                    }

                    // Fallback strategy if local file or Direct stream fails playback
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("AURA", "ExoPlayer playback error: ${error.message}", error)
                        // Falls back to YouTube only when the track has a videoId; otherwise the
                        // flag is cleared, but only while ExoPlayer is the active engine.
                        val track = _currentTrack.value
                        if (track != null && track.videoId != null) {
                            Log.i("AURA", "ExoPlayer failed, falling back to YouTube for: ${track.title}")
                            playViaYouTube(track)
                        } else if (activeSource == ActivePlaybackSource.EXO_PLAYER) {
                            _isPlaying.value = false
                        }
                    }
                })
            }
    }

    fun bindYouTubePlayer(player: YouTubePlayer) {
        youTubePlayer = player
        Log.i("AURA", "YouTube Player bound successfully!")
        // A track queued by playViaYouTube starts as soon as a player exists.
        pendingTrackToPlay?.let { track ->
            Log.i("AURA", "Playing queued track: ${track.title} [${track.videoId}]")
            playViaYouTube(track)
            pendingTrackToPlay = null
        }
    }

    /**
     * Only the published flag changes; neither engine is told to play or pause.
     */
    fun setPlaying(playing: Boolean) {
        _isPlaying.value = playing
    }

    fun playTrack(track: Track) {
        _currentTrack.value = track
        // Telemetry is updated before the engine is chosen. A track with no URI, URL or videoId
        // updates it and then plays nothing, leaving activeSource unchanged.
        updateTelemetry(track)

        // Always attempt to play using ExoPlayer if local file or direct URL is present!
        if (track.localUri != null || track.audioUrl != null) {
            try {
                youTubePlayer?.pause() // Silence the YouTube player just in case it was playing
                pendingTrackToPlay = null // A YouTube track still waiting for the player is dropped too
                activeSource = ActivePlaybackSource.EXO_PLAYER

                // A local file wins over the stream URL when both are set.
                val targetUri = track.localUri ?: track.audioUrl ?: ""
                Log.i("AURA", "Playing via ExoPlayer: ${track.title} -> $targetUri")
                val mediaItem = MediaItem.fromUri(targetUri)
                exoPlayer?.apply {
                    volume = 1.0f
                    setMediaItem(mediaItem)
                    prepare()
                    play()
                }
                // Set optimistically before ExoPlayer has buffered. The listener later corrects it
                // through onIsPlayingChanged, or onPlayerError when it fails. Duration is seeded
                // from the track metadata until READY reports the real value.
                _isPlaying.value = true
                _durationSec.value = track.durationSec.toFloat()
            } catch (e: Exception) {
                Log.e("AURA", "Error starting ExoPlayer: ${e.message}", e)
                // Fallback
                if (track.videoId != null) {
                    playViaYouTube(track)
                }
            }
        } else if (track.videoId != null) {
            playViaYouTube(track)
        }
    }

    private fun playViaYouTube(track: Track) {
        // activeSource is switched before ExoPlayer is paused, so that pause's callback is ignored
        // by the listener.
        activeSource = ActivePlaybackSource.YOUTUBE
        exoPlayer?.pause()
        // Seeded from track metadata; updateYtProgress replaces it once YouTube reports a positive
        // total.
        _durationSec.value = track.durationSec.toFloat()

        youTubePlayer?.let { player ->
            Log.i("AURA", "Loading YouTube video: ${track.videoId} for ${track.title}")
            // Callers reach this only with a non-null videoId. Playback starts at 0 s.
            player.loadVideo(track.videoId!!, 0f)
            _isPlaying.value = true
        } ?: run {
            Log.w("AURA", "YouTube player not yet bound, queuing track: ${track.title}")
            pendingTrackToPlay = track
        }
    }

    fun togglePlayPause() {
        val track = _currentTrack.value ?: return
        // NONE means no engine has started yet, so a play request goes through playTrack for the
        // current track.
        when (activeSource) {
            ActivePlaybackSource.EXO_PLAYER -> {
                if (_isPlaying.value) {
                    exoPlayer?.pause()
                    _isPlaying.value = false
                } else {
                    // An ended track starts again from its beginning, and a failed one is prepared
                    // again, so that play is not ignored.
                    exoPlayer?.apply {
                        if (playbackState == Player.STATE_ENDED) seekToDefaultPosition()
                        prepare()
                        play()
                    }
                    _isPlaying.value = true
                }
            }
            ActivePlaybackSource.YOUTUBE -> {
                if (_isPlaying.value) {
                    youTubePlayer?.pause()
                    _isPlaying.value = false
                } else {
                    youTubePlayer?.play()
                    _isPlaying.value = true
                }
            }
            ActivePlaybackSource.NONE -> {
                playTrack(track)
            }
        }
    }

    fun seekTo(seconds: Float) {
        when (activeSource) {
            // Seconds become milliseconds, e.g. 12.5 s gives 12500 ms.
            ActivePlaybackSource.EXO_PLAYER -> exoPlayer?.seekTo((seconds * 1000).toLong())
            ActivePlaybackSource.YOUTUBE -> youTubePlayer?.seekTo(seconds)
            ActivePlaybackSource.NONE -> Unit
        }
        // Published at once, even for NONE, so the position shows the seek target before the next
        // poll or YouTube progress report.
        _currentPositionSec.value = seconds
    }

    /**
     * Ignored while ExoPlayer is active, so late YouTube reports cannot overwrite its position. A
     * total of 0 or less keeps the current duration.
     */
    fun updateYtProgress(currentSec: Float, totalSec: Float) {
        if (activeSource == ActivePlaybackSource.YOUTUBE) {
            _currentPositionSec.value = currentSec
            if (totalSec > 0) _durationSec.value = totalSec
        }
    }

    private fun updateTelemetry(track: Track) {
        // For local hi-res sources the output mirrors the source's rate and depth. For YouTube
        // streams, fixed 16-bit and 48 kHz values are reported.
        when (val src = track.source) {
            is AudioSource.LocalHiRes -> {
                _telemetry.value = AudioQualityTelemetry(
                    sourceCodec = src.format,
                    sourceBitDepth = src.bitDepth,
                    sourceSampleRateHz = src.sampleRateHz,
                    sourceBitrate = src.bitrateKbps,
                    isLossless = true,
                    outputDeviceName = "Asynchronous USB DAC / Android Direct Path",
                    outputSampleRateHz = src.sampleRateHz,
                    outputBitDepth = src.bitDepth,
                    isBitPerfect = true,
                    isUsbDacActive = true
                )
            }
            is AudioSource.YouTubeStream -> {
                _telemetry.value = AudioQualityTelemetry(
                    sourceCodec = src.codec,
                    sourceBitDepth = 16,
                    sourceSampleRateHz = 48000,
                    sourceBitrate = src.bitrate,
                    isLossless = false,
                    outputDeviceName = "Android Media AudioTrack",
                    outputSampleRateHz = 48000,
                    outputBitDepth = 16,
                    isBitPerfect = false,
                    isUsbDacActive = false
                )
            }
        }
    }

    /**
     * Polls only while ExoPlayer is active and playing; YouTube position arrives through
     * updateYtProgress. For example, 61500 ms is published as 61.5 s.
     */
    private fun startPositionTracker() {
        scope.launch {
            while (isActive) {
                if (_isPlaying.value && activeSource == ActivePlaybackSource.EXO_PLAYER) {
                    exoPlayer?.currentPosition?.let { pos ->
                        _currentPositionSec.value = pos / 1000f
                    }
                }
                delay(300L) // Poll the ExoPlayer position every 300 ms
            }
        }
    }

    fun release() {
        // The poller is cancelled before the player is released, so it cannot read a released
        // player. The controller is not reusable afterwards.
        scope.cancel()
        exoPlayer?.release()
        equalizer.release()
    }
}
