/*
 * Runs the application's player controller with its real ExoPlayer, a recording YouTubePlayer
 * proxy and the EngineEqualizer shadow. Local tracks are a one-second silent WAV written to the
 * cache directory, and YouTube tracks are a video id with an optional local URI. The tests check
 * which source playTrack picks and that the video loads only once a player is bound. They also
 * check how seeks, toggles and progress reach the active source, and that an ExoPlayer error hands
 * the track to YouTube.
 */
package com.ralvarix.aura.playback

import android.net.Uri
import androidx.media3.common.Player
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.ralvarix.aura.AuraApplication
import com.ralvarix.aura.EngineEqualizer
import com.ralvarix.aura.domain.model.AudioQualityTelemetry
import com.ralvarix.aura.domain.model.AudioSource
import com.ralvarix.aura.domain.model.Track
import com.ralvarix.aura.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Jobs 12 to 14 through the player controller that AuraApplication creates. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineEqualizer::class])
class AuraPlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication() as AuraApplication
    private val controller = app.playerController
    private val exoPlayer = controller.exoPlayer!!

    // Stands in for the library's web player: it records the calls made on it.
    private val youTubeCalls = mutableListOf<String>()
    /**
     * Logs each call as its method name followed by its arguments, such as loadVideo[v1, 0.0]. It
     * answers false to methods returning a primitive boolean, since null could not be unboxed
     * there, and null to all others.
     */
    private val youTubePlayer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(YouTubePlayer::class.java)) { _, method, args ->
        youTubeCalls += method.name + (args?.toList() ?: "")
        if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    } as YouTubePlayer

    /** A WAV file of one second of 16-bit mono silence at 8 kHz. */
    private fun wavTrack(): Track {
        // One second of 16-bit mono at 8000 Hz: 8000 samples × 2 bytes = 16000 bytes of PCM.
        val pcm = 16000
        // The standard 44-byte WAV header: the RIFF size is the 36 header bytes after it plus the
        // data. A 16-byte PCM fmt chunk follows (format 1, one channel, 8000 Hz, 16000 bytes a
        // second, 2-byte frames, 16 bits), and then the data chunk's size.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm)
        val file = File(app.cacheDir, "tone.wav").apply { writeBytes(header.array() + ByteArray(pcm)) }
        // durationSec is 9 while the file lasts one second, so the test can tell the track's
        // figure from the one ExoPlayer reports.
        return Track(id = "7", title = "Tone", artist = "Test", album = "Tests", durationSec = 9, coverUrl = "",
            source = AudioSource.LocalHiRes("WAV", 16, 8000, "128 kbps"), localUri = Uri.fromFile(file).toString())
    }

    private fun youTubeTrack(localUri: String? = null) = Track(id = "yt-v1", title = "Video", artist = "Channel",
        album = "YouTube", durationSec = 200, coverUrl = "", source = AudioSource.YouTubeStream(), videoId = "v1", localUri = localUri)

    @Test
    fun aLocalTrackPlaysThroughExoPlayerAndAttachesTheEqualizerWhenReady() {
        val track = wavTrack()
        controller.playTrack(youTubeTrack())
        controller.playTrack(track)

        assertEquals(track, controller.currentTrack.value)
        assertTrue(controller.isPlaying.value)
        assertEquals(ActivePlaybackSource.EXO_PLAYER, controller.activeSource)
        assertEquals(AudioQualityTelemetry("WAV", 16, 8000, "128 kbps", true,
            "Asynchronous USB DAC / Android Direct Path", 8000, 16, true, true), controller.telemetry.value)
        assertEquals(9f, controller.durationSec.value)
        // The track's 9 s holds until ExoPlayer has read the file, which gives 1 s.
        waitUntil { controller.durationSec.value == 1f }
        assertEquals(listOf(60, 230, 910, 3600, 14000), controller.equalizer.bandFrequencies.value)

        // Play after the end starts the file again.
        waitUntil { exoPlayer.playbackState == Player.STATE_ENDED }
        assertFalse(controller.isPlaying.value)
        controller.togglePlayPause()
        assertEquals(0L to true, exoPlayer.currentPosition to exoPlayer.playWhenReady)
        controller.togglePlayPause()
        assertFalse(controller.isPlaying.value || exoPlayer.playWhenReady)
        // seekTo takes seconds, so 0.5 becomes 500 ms in ExoPlayer.
        controller.seekTo(0.5f)
        assertEquals(500L, exoPlayer.currentPosition)
        assertEquals(0.5f, controller.currentPositionSec.value)
        // The YouTube track this one replaced stays unplayed when the player binds.
        controller.bindYouTubePlayer(youTubePlayer)
        assertTrue(youTubeCalls.isEmpty())

        controller.release()
        assertTrue(exoPlayer.isReleased)
    }

    @Test
    fun aYouTubeTrackWaitsForTheBoundPlayerAndTakesItsProgress() {
        // No YouTube player is bound yet, so only the source is chosen and nothing is called.
        controller.playTrack(youTubeTrack())
        assertEquals(ActivePlaybackSource.YOUTUBE, controller.activeSource)
        assertTrue(youTubeCalls.isEmpty())

        controller.bindYouTubePlayer(youTubePlayer)
        controller.bindYouTubePlayer(youTubePlayer)
        assertEquals(listOf("loadVideo[v1, 0.0]"), youTubeCalls)
        assertTrue(controller.isPlaying.value)
        assertEquals(AudioQualityTelemetry("Opus / AAC", 16, 48000, "256 kbps", false,
            "Android Media AudioTrack", 48000, 16, false, false), controller.telemetry.value)

        controller.updateYtProgress(30f, 190f)
        assertEquals(30f to 190f, controller.currentPositionSec.value to controller.durationSec.value)
        controller.seekTo(12.5f)
        controller.togglePlayPause()
        // drop(1) skips the loadVideo call; the seek in seconds and the pause go straight to the
        // web player.
        assertEquals(listOf("seekTo[12.5]", "pause"), youTubeCalls.drop(1))
        assertFalse(controller.isPlaying.value)

        // Once a local track plays, YouTube progress is ignored: the duration stays the track's
        // declared 9 s and the position stays at the last seek, 12.5 s.
        controller.playTrack(wavTrack())
        controller.updateYtProgress(60f, 300f)
        assertEquals(9f, controller.durationSec.value)
        assertEquals(12.5f, controller.currentPositionSec.value)
    }

    @Test
    fun anExoPlayerErrorFallsBackToYouTube() {
        controller.bindYouTubePlayer(youTubePlayer)
        // The local URI names a file that doesn't exist, so ExoPlayer is tried first and fails to
        // open it.
        controller.playTrack(youTubeTrack(localUri = Uri.fromFile(File(app.cacheDir, "missing.wav")).toString()))
        assertEquals(ActivePlaybackSource.EXO_PLAYER, controller.activeSource)

        waitUntil { controller.activeSource == ActivePlaybackSource.YOUTUBE }
        assertEquals("loadVideo[v1, 0.0]", youTubeCalls.last())
        assertTrue(controller.isPlaying.value)
    }
}
