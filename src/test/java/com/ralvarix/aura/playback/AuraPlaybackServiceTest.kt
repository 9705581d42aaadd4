/*
 * Drives AuraPlaybackService the way the app does. Each call on MainActivity's bridge, the object
 * its WebView exposes to JavaScript as AndroidAura, starts the service with an intent. Robolectric
 * queues that intent rather than delivering it, so a test takes the next queued intent and hands
 * it to onStartCommand itself. The service is built directly, and its platform MediaSession's
 * metadata and playback state are read back through the RecordingMediaSession shadow. The
 * foreground notification, wake lock and audio focus are checked through Robolectric's shadows.
 */
package com.ralvarix.aura.playback

import android.app.Notification
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.webkit.WebView
import com.ralvarix.aura.MainActivity
import com.ralvarix.aura.RecordingMediaSession
import com.ralvarix.aura.privateField
import com.ralvarix.aura.recorded
import com.ralvarix.aura.servedCover
import com.ralvarix.aura.waitUntil
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 10 and 11: the service runs the intents that MainActivity's bridge sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class AuraPlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.privateField<WebView>("webView"))
        .getJavascriptInterface("AndroidAura") as MainActivity.AuraNativeBridge
    private val service = Robolectric.buildService(AuraPlaybackService::class.java).create().get()
    private val session = service.privateField<MediaSession>("mediaSession")
    /**
     * Each delivery gets the next start id: 1, then 2, and so on.
     */
    private var startId = 0

    /**
     * Removes and returns the earliest queued intent the activity started, so deliveries run in
     * the order of the bridge calls.
     */
    private fun deliverTheActivitysIntent() = service.onStartCommand(shadowOf(app).nextStartedService, 0, ++startId)
    private fun foreground() = shadowOf(service).lastForegroundNotification
    private fun wakeLockHeld() = ShadowPowerManager.getLatestWakeLock().isHeld
    private fun metadata() = session.recorded.currentMetadata!!

    @Test
    fun startAndUpdateKeepEarlierValuesConvertSecondsAndHoldTheWakeLockWhilePlaying() {
        val server = MockWebServer()
        server.servedCover() // the activity's own copy
        bridge.updateMediaNotificationWithDuration("Song", "Singer", server.servedCover(), true, 215.5)
        assertEquals(android.app.Service.START_STICKY, deliverTheActivitysIntent())

        assertTrue(AuraPlaybackService.isServiceRunning)
        assertEquals(AuraPlaybackService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
        assertEquals("Song" to "Singer", foreground().extras.run { getString(Notification.EXTRA_TITLE) to getString(Notification.EXTRA_TEXT) })
        assertEquals(listOf("Previous", "Pause", "Next"), foreground().actions.map { it.title.toString() })
        // The bridge's 215.5 seconds reach the metadata as milliseconds: 215.5 × 1000 = 215500.
        assertEquals(215500L, metadata().getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals(PlaybackState.STATE_PLAYING, session.recorded.currentState!!.state)
        assertTrue(wakeLockHeld())
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
        // The cover arrives asynchronously from the mock server, so the server is shut down only
        // once the bitmap is in the metadata.
        waitUntil { metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null }
        server.shutdown()

        // This update carries only the play state, yet the title and the 215500 ms duration must
        // stay from the start.
        bridge.updatePlayState(false)
        deliverTheActivitysIntent()

        assertEquals("Song", foreground().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(215500L, metadata().getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals(PlaybackState.STATE_PAUSED, session.recorded.currentState!!.state)
        assertEquals(listOf("Previous", "Play", "Next"), foreground().actions.map { it.title.toString() })
        // Pausing releases the wake lock that was taken at the start.
        assertFalse(wakeLockHeld())
    }

    @Test
    fun stopReleasesTheWakeLockAndFocusAndLeavesTheForeground() {
        bridge.updateMediaNotification("Song", "Singer", "", true)
        deliverTheActivitysIntent()
        // The start intent was already delivered, so the next one taken is this stop request.
        bridge.stopNotification()

        // Stopping answers START_NOT_STICKY, where starting answered START_STICKY.
        assertEquals(android.app.Service.START_NOT_STICKY, deliverTheActivitysIntent())

        assertFalse(wakeLockHeld())
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
        assertFalse(session.isActive)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(AuraPlaybackService.isServiceRunning)
    }
}
