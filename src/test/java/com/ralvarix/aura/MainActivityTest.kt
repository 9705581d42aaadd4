/*
 * Drives MainActivity's native side the way the page would, calling the AndroidAura bridge
 * directly and reading back the results through Robolectric shadows. Notification actions, the
 * recorded media session and the started service intents show what the bridge did. The last
 * evaluated JavaScript shows what broadcasts, session callbacks and back presses send to the page.
 * JUnit builds a fresh instance for each test, so every test gets its own activity. The service
 * intent queue has to be drained between steps, so that each check reads the intent of the step
 * just taken.
 */
package com.ralvarix.aura

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ralvarix.aura.playback.AuraPlaybackService
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 2 to 9: the page's part is played through the AndroidAura bridge and the evaluated JavaScript. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class MainActivityTest {
    /**
     * These initialisers run for each test, so the activity is already set up when the test body
     * starts.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView: WebView = activity.privateField("webView")
    /**
     * The RecordingMediaSession shadow named in Config keeps the metadata, state and callback that
     * the asserts read.
     */
    private val session: RecordingMediaSession = activity.privateField<MediaSession>("mediaSession").recorded
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidAura") as MainActivity.AuraNativeBridge
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun notification(): Notification? = notifications.getNotification(MainActivity.NOTIFICATION_ID)
    private fun actions() = notification()!!.actions.map { it.title.toString() }
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * Each call takes one started service intent off the queue, so tests also call it after setup
     * steps to drop intents they don't check.
     */
    private fun nextServiceIntent() = shadowOf(app).nextStartedService

    /**
     * Builds a main-frame GET link with a gesture and asks the WebView client whether to override
     * it. It then checks that an override always comes with an ACTION_VIEW for the same URL, and
     * that no activity starts otherwise.
     */
    private fun opensOutside(url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val overridden = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(overridden, started != null)
        if (started != null) assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
        return overridden
    }

    @Test
    fun knownHostsStayInTheWebViewAndOtherLinksOpenOutside() {
        // Drops activities started during setup, so opensOutside sees only its own.
        shadowOf(activity).clearNextStartedActivities()
        // The kept hosts include the player page over https and localhost over http with a port.
        listOf("https://player.example/album/7", "http://localhost:5173/", "https://soundcloud.com/a",
            "https://www.youtube.com/watch?v=x"
        ).forEach { assertFalse(it, opensOutside(it)) }
        // Both the scheme and the whole host count. The player host over http, localhost over
        // https, hosts that merely contain a known name, and mailto links all leave the app.
        listOf("http://player.example/", "https://localhost/", "https://notyoutube.com/", "https://youtube.com.evil.org/",
            "mailto:someone@example.org"
        ).forEach { assertTrue(it, opensOutside(it)) }
    }

    @Test
    fun nowPlayingPostsTheNotificationUpdatesTheSessionAndStartsTheService() {
        // An empty cover and a paused state give a Play action and metadata with no duration at
        // all.
        bridge.updateMediaNotification("Intro", "Band", "", false)
        assertEquals(listOf("Previous", "Play", "Next"), actions())
        assertFalse(session.currentMetadata!!.containsKey(MediaMetadata.METADATA_KEY_DURATION))
        // Drops the service intent of the first update.
        nextServiceIntent()

        val server = MockWebServer()
        val cover = server.servedCover()
        // 215.5 s becomes 215500 ms in the metadata, while the service gets the seconds unchanged.
        bridge.updateMediaNotificationWithDuration("Song", "Singer", cover, true, 215.5)

        val extras = notification()!!.extras
        assertEquals("Song" to "Singer", extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Previous", "Pause", "Next"), actions())
        assertEquals(PlaybackState.STATE_PLAYING, session.currentState!!.state)
        val metadata = session.currentMetadata!!
        assertEquals("Song" to "Singer", metadata.getString(MediaMetadata.METADATA_KEY_TITLE) to metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
        assertEquals(215500L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
        val service = nextServiceIntent()
        assertEquals(AuraPlaybackService.ACTION_UPDATE, service.action)
        assertEquals("Song" to "Singer", service.getStringExtra("extra_title") to service.getStringExtra("extra_artist"))
        assertEquals(cover, service.getStringExtra("extra_cover_url"))
        assertTrue(service.getBooleanExtra("extra_is_playing", false))
        assertEquals(215.5, service.getDoubleExtra("extra_duration_sec", 0.0), 0.0)

        // The cover is fetched off the main thread, so the large icon and the album art appear
        // only after the looper has run for a while.
        waitUntil { notification()!!.getLargeIcon() != null }
        assertNotNull(session.currentMetadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART))
        assertEquals("/cover.png", server.takeRequest().path)
        server.shutdown()
    }

    @Test
    fun progressAndPlayStateUpdateTheSessionTheServiceAndTheNotification() {
        bridge.updateMediaNotification("Song", "Singer", "", true)
        nextServiceIntent()
        // 42.5 s of 200 s becomes a position of 42500 ms and a duration of 200000 ms.
        bridge.updatePlaybackProgress(42.5, 200.0)
        assertEquals(42500L, session.currentState!!.position)
        assertEquals(PlaybackState.STATE_PLAYING, session.currentState!!.state)

        // Pausing keeps the last reported position and switches the middle action back to Play.
        bridge.updatePlayState(false)

        assertEquals(PlaybackState.STATE_PAUSED, session.currentState!!.state)
        assertEquals(42500L, session.currentState!!.position)
        assertEquals(200000L, session.currentMetadata!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals(listOf("Previous", "Play", "Next"), actions())
        assertEquals(android.R.drawable.ic_media_play, notification()!!.actions[1].getIcon().resId)
        val service = nextServiceIntent()
        assertEquals(AuraPlaybackService.ACTION_UPDATE, service.action)
        assertFalse(service.getBooleanExtra("extra_is_playing", true))
        // A play-state update carries only the flag, not the track fields.
        assertFalse(service.hasExtra("extra_title"))
    }

    @Test
    fun stopCancelsTheNotificationDeactivatesTheSessionAndStopsTheService() {
        bridge.updateMediaNotification("Song", "Singer", "", true)
        nextServiceIntent()
        val activeSession = activity.privateField<MediaSession>("mediaSession")
        assertTrue(activeSession.isActive)

        // Ends the notification, the session and the service together.
        bridge.stopNotification()

        assertNull(notification())
        assertFalse(activeSession.isActive)
        assertEquals(AuraPlaybackService.ACTION_STOP, nextServiceIntent().action)
    }

    @Test
    fun mediaControlsOfTheNotificationAndBothSessionsReachThePage() {
        // Each broadcast action maps to one call on the page's auraApp object.
        val expected = mapOf(
            MainActivity.ACTION_PREV to "window.auraApp?.playPrev()",
            MainActivity.ACTION_PLAY_PAUSE to "window.auraApp?.togglePlay()",
            MainActivity.ACTION_NEXT to "window.auraApp?.playNext()"
        )
        for ((action, script) in expected) {
            // The intent is limited to the app's package so that the activity's own receiver gets
            // it; idling the main looper then delivers it.
            activity.sendBroadcast(Intent(action).setPackage(activity.packageName))
            shadowOf(activity.mainLooper).idle()
            assertEquals(script, lastScript())
        }

        // The playback service keeps a session of its own, and its callback must reach the same
        // page as the activity's.
        val serviceSession = Robolectric.buildService(AuraPlaybackService::class.java).create().get()
            .privateField<MediaSession>("mediaSession").recorded
        for (callback in listOf(session.callback!!, serviceSession.callback!!)) {
            callback.onSkipToPrevious()
            assertEquals("window.auraApp?.playPrev()", lastScript())
            callback.onSkipToNext()
            assertEquals("window.auraApp?.playNext()", lastScript())
            // 90500 ms becomes seek(90.5); the script is evaluated only once the main looper has
            // run.
            callback.onSeekTo(90500)
            shadowOf(activity.mainLooper).idle()
            assertEquals("window.auraApp?.seek(90.5)", lastScript())
            // Play and pause both send togglePlay, so the page decides the new state.
            callback.onPlay()
            assertEquals("window.auraApp?.togglePlay()", lastScript())
            callback.onPause()
            assertEquals("window.auraApp?.togglePlay()", lastScript())
        }
    }

    @Test
    fun backIsThePagesFirstThenAToastThenASecondPressMovesTheTaskBack() {
        // Each press asks the page's back handler, then answers the evaluate callback with the
        // given result as the page would return it.
        fun pressBack(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(lastScript().contains("window.auraHandleBack()"))
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        // The page handled the press, so nothing else happens.
        pressBack("\"true\"")
        assertNull(ShadowToast.getLatestToast())

        // A first unhandled press only warns.
        pressBack("\"false\"")
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        // An unquoted false also counts as unhandled, and a second unhandled press moves the task
        // to the back.
        pressBack("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun teardownStopsTheServiceAndCancelsTheNotification() {
        bridge.updateMediaNotification("Song", "Singer", "", true)
        nextServiceIntent()

        // Running the lifecycle down to destroy must stop the service, cancel the notification and
        // clear the static instance.
        controller.pause().stop().destroy()

        assertNull(notification())
        assertEquals(AuraPlaybackService.ACTION_STOP, nextServiceIntent().action)
        assertNull(MainActivity.instance)
    }
}
