/*
 * Robolectric helpers shared by the tests. They provide a MediaSession shadow that records what
 * the app sets and an Equalizer shadow with device-like answers. There are also reflection and
 * shadow accessors, a wait that pumps the main looper, and a mock-server cover image.
 */
package com.ralvarix.aura

import android.graphics.Bitmap
import android.media.audiofx.Equalizer
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaSession
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/** Android's MediaSession hands its state to the system service; this shadow keeps what the app sets. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    /**
     * Each field holds the last value the app set, or null if it never set one.
     */
    var currentMetadata: MediaMetadata? = null
    var currentState: PlaybackState? = null
    var callback: MediaSession.Callback? = null

    @Implementation
    fun setMetadata(metadata: MediaMetadata?) { currentMetadata = metadata }

    @Implementation
    fun setPlaybackState(state: PlaybackState?) { currentState = state }

    /**
     * The handler is ignored, so a test calls the callback on its own thread.
     */
    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) { this.callback = callback }
}

/** A device's equalizer engine (Robolectric's answers band levels wrongly): 60 Hz to 14 kHz, ±12 dB. */
@Implements(Equalizer::class)
class EngineEqualizer : ShadowEqualizer() {
    /**
     * When true, every parameter read throws, as an engine that refuses the session would. The
     * flag is shared by all instances, so a test that sets it has to clear it.
     */
    companion object { var refusing = false }

    /**
     * The parameter buffer holds the parameter id at offset 0 and, for a band query, the band
     * index at offset 4. Both are read in native order from a duplicate, so the caller's buffer is
     * left as it was.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        check(!refusing) { "no equalizer for this session" }
        val param = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        when (param.getInt(0)) {
            // Two shorts in millibels, -1200 and 1200.
            Equalizer.PARAM_LEVEL_RANGE -> value.putShort(-1200).putShort(1200)
            // One short of 0, with the limit cut to its 2 bytes.
            Equalizer.PARAM_BAND_LEVEL -> value.putShort(0).limit(2)
            // Equalizer reports centre frequencies in milliHertz, so band 0 gives 60 × 1000 =
            // 60000.
            Equalizer.PARAM_CENTER_FREQ -> value.putInt(listOf(60, 230, 910, 3600, 14000)[param.getInt(4)] * 1000)
            else -> return super.getDefaultParameter(parameter)
        }
        // Rewound so the reader starts at the first value written.
        return Optional.of(value.rewind())
    }
}

val MediaSession.recorded: RecordingMediaSession get() = Shadow.extract(this)

/**
 * Reads a private field by reflection on the object's own class, so fields declared in a
 * superclass are not found.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.privateField(name: String): T =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Runs the main looper until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    // Gives up with an exception after five seconds.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs tasks due in the next 10 ms of looper time, then sleeps so threads outside the
        // looper, such as a cover download, make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Serves one PNG cover from the server on this machine and gives its URL. */
fun MockWebServer.servedCover(): String {
    val png = ByteArrayOutputStream()
    // A blank 4×4 bitmap is enough to decode as a cover.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
    // Only one response is queued, so only the first request gets the image.
    enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
    return url("/cover.png").toString()
}
