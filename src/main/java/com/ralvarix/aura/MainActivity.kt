/*
 * Hosts the web music player in a full-screen WebView and mirrors its playback into a system media
 * session and a media-style notification. The page pushes title, artist, cover address, play state
 * and progress through the AndroidAura bridge. Those calls store the values in the activity's
 * fields, forward them to AuraPlaybackService and rebuild the notification. Controls flow the
 * other way: notification buttons broadcast private actions to mediaReceiver, and media-session
 * callbacks call the same onAction methods, which run window.auraApp functions in the page. Cover
 * art is downloaded on an IO coroutine and applied only if it is still the newest requested
 * address.
 */
package com.ralvarix.aura

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.ralvarix.aura.playback.AuraPlaybackService

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var webView: WebView
    private var notificationManager: NotificationManager? = null
    private var mediaSession: MediaSession? = null
    
    /**
     * Last state reported by the page. updateNotification reads all of these fields, so a bridge
     * call that changes one must be followed by a rebuild before the system UI shows the change.
     */
    private var currentTitle = "AURA Ralvarix"
    private var currentArtist = "Direct Bitstream Output"
    private var isPlayingState = false
    private var currentPositionMs = 0L
    private var currentDurationMs = 0L
    /**
     * Decoded artwork for currentCoverUrl, or null while a download is pending or after it failed.
     * It is used both as album art in the session metadata and as the notification's large icon.
     */
    private var currentCoverBitmap: Bitmap? = null
    /**
     * Address of the cover last requested. An empty value means none, which lets loadArtworkBitmap
     * fetch an address again even if it was asked for before.
     */
    private var currentCoverUrl = ""

    /**
     * Scope that dispatches on Main. SupervisorJob keeps one failed artwork job from cancelling
     * the others. onDestroy cancels the scope, which also drops cover downloads that are still
     * pending.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        const val CHANNEL_ID = "aura_playback_channel"
        // A fixed id means each notify replaces the same notification and cancel removes it.
        const val NOTIFICATION_ID = 1001

        // Broadcast actions carried by the notification buttons. mediaReceiver matches on them,
        // and the filter in onCreate registers exactly these three.
        const val ACTION_PREV = "com.ralvarix.aura.ACTION_PREV"
        const val ACTION_PLAY_PAUSE = "com.ralvarix.aura.ACTION_PLAY_PAUSE"
        const val ACTION_NEXT = "com.ralvarix.aura.ACTION_NEXT"

        // Set in onCreate and cleared in onDestroy, so it holds the live activity or null.
        var instance: MainActivity? = null
    }

    /**
     * Launched from onCreate on Android 13+. If permission is granted, it posts the notification
     * at once with the current fields, which are still the defaults if the page hasn't reported
     * yet.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            updateNotification()
        }
    }

    /**
     * Receives the notification button broadcasts. Any other action falls through the when and is
     * ignored.
     */
    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_NEXT -> onActionNext()
                ACTION_PREV -> onActionPrev()
                ACTION_PLAY_PAUSE -> onActionPlayPause()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        // Black background and system bars
        window.decorView.setBackgroundColor(android.graphics.Color.BLACK)
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        // On R and newer, content is laid out inside the system bars. Older versions use the
        // stable layout flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true) // System fitting
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        
        // Keep the screen on
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Setup Notification Channels & MediaSession
        setupNotificationChannel()
        // The session must exist before any updateNotification call, because that method returns
        // early while mediaSession is null.
        setupMediaSession()

        // Register BroadcastReceivers for Media Buttons
        val filter = IntentFilter().apply {
            addAction(ACTION_PREV)
            addAction(ACTION_PLAY_PAUSE)
            addAction(ACTION_NEXT)
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. The button
        // intents in updateNotification set this app's package so they reach it.
        ContextCompat.registerReceiver(this, mediaReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Request notification permissions for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // Setup the AURA local bridge & WebView
        webView = object : WebView(this) {
            // Report the window as visible so media keeps playing while hidden
            override fun onWindowVisibilityChanged(visibility: Int) {
                // Passing VISIBLE whatever the real visibility is makes the WebView act as if it
                // is shown. As a result, the page does not see itself hidden when the activity
                // goes to the background.
                super.onWindowVisibilityChanged(View.VISIBLE)
            }
        }
        webView.setBackgroundColor(android.graphics.Color.BLACK)
        
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false // allow playback without a user gesture
        
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.displayZoomControls = false
        // Appends a suffix to the stock user agent, so the page can detect that it runs inside
        // this app.
        settings.userAgentString = settings.userAgentString + " AURA-Native-Android/1.0"

        // Exposes AuraNativeBridge to page scripts as window.AndroidAura, and only its
        // @JavascriptInterface methods are callable. They run on a WebView background thread, not
        // the UI thread, which is why they wrap session and notification work in runOnUiThread.
        webView.addJavascriptInterface(AuraNativeBridge(), "AndroidAura")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false keeps the load in the WebView, and a null request gets that
                // default.
                val uri = request?.url ?: return false
                // Known hosts stay in the WebView, other links open externally
                if (isInternalUrl(uri)) {
                    return false // Load internal domain
                }
                // Other links are handed to an external app. If no activity can handle the URI,
                // the exception is swallowed and false lets the WebView load the link itself.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                } catch (e: Exception) {
                    false
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {}
        setContentView(webView)

        // Load remote URL directly
        webView.loadUrl("https://player.example")

        // Handle Back command
        var lastBackPressTime: Long = 0
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Asks the page first: a truthy window.auraHandleBack() means the page used the
                // press. A missing function or a thrown error yields 'false'. The result comes
                // back JSON-encoded, with quotes, so quotes and spaces are trimmed before the
                // comparison.
                webView.evaluateJavascript(
                    "(function(){ try { return (typeof window.auraHandleBack === 'function') ? (window.auraHandleBack() ? 'true' : 'false') : 'false'; } catch(e){ return 'false'; } })()"
                ) { result ->
                    val jsResult = result?.trim('"', '\'', ' ')
                    val handled = jsResult == "true"
                    if (!handled) {
                        val currentTime = System.currentTimeMillis()
                        // Example: unhandled presses at 1000 ms and 2500 ms differ by 1500, which
                        // is under 2000, so the second press sends the task back. A press at 3500
                        // ms instead differs by 2500, so the toast shows again and the window
                        // restarts.
                        if (currentTime - lastBackPressTime < 2000) {
                            // Move the task to the background instead of finishing the Activity
                            moveTaskToBack(true)
                        } else {
                            lastBackPressTime = currentTime
                            Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Decides which URLs stay inside the WebView. Scheme and host are lowercased, so matching
     * ignores case, and a URI without a scheme or host counts as external. Subdomains of the
     * listed domains match through the leading dot. A host that merely ends with the same letters,
     * with no dot before them, does not match.
     */
    private fun isInternalUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        if (scheme == "https" && host == "player.example") return true
        if (scheme == "http" && host == "localhost") return true
        // Only http and https reach the domain list. Other schemes, such as mailto:, are always
        // opened externally.
        if (scheme != "https" && scheme != "http") return false
        return listOf("saavncdn.com", "soundcloud.com", "youtube.com").any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }

    /**
     * IMPORTANCE_LOW keeps the notification silent. Creating a channel whose id already exists
     * updates it rather than adding a second one, so running this on each onCreate is fine.
     */
    private fun setupNotificationChannel() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "AURA Ralvarix Music Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows live playback controls, current track, and artwork"
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * Callbacks come from system media controls such as the lock screen, headsets and the
     * notification. onPlay and onPause check isPlayingState because the page only offers a toggle:
     * a play request while already playing would otherwise pause. Seek positions arrive in
     * milliseconds and are sent as seconds, so 90500 becomes 90.5.
     */
    private fun setupMediaSession() {
        mediaSession = MediaSession(this, "AuraMediaSession").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { if (!isPlayingState) onActionPlayPause() }
                override fun onPause() { if (isPlayingState) onActionPlayPause() }
                override fun onSkipToNext() { onActionNext() }
                override fun onSkipToPrevious() { onActionPrev() }
                override fun onSeekTo(pos: Long) {
                    onSeek(pos / 1000.0)
                }
            })
            // The session must be active for the system to route media buttons to it.
            // stopNotification turns it off again.
            isActive = true
        }
    }

    // Player controls forwarded to the web app
    fun onActionPrev() {
        // The optional chaining makes these calls do nothing until the page defines
        // window.auraApp. runOnUiThread is needed because callers include the receiver, session
        // callbacks and bridge threads, while the WebView must be driven from the UI thread.
        runOnUiThread {
            webView.evaluateJavascript("window.auraApp?.playPrev()", null)
        }
    }

    fun onActionPlayPause() {
        runOnUiThread {
            webView.evaluateJavascript("window.auraApp?.togglePlay()", null)
        }
    }

    fun onActionNext() {
        runOnUiThread {
            webView.evaluateJavascript("window.auraApp?.playNext()", null)
        }
    }

    /**
     * Rebuilds the whole system view from the stored fields, in this order: playback state,
     * metadata, then a fresh notification posted under NOTIFICATION_ID. Every caller here runs it
     * on the UI thread.
     */
    fun updateNotification() {
        val session = mediaSession ?: return

        // Update session playback state
        val stateBuilder = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_SEEK_TO
            )
            .setState(
                if (isPlayingState) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                currentPositionMs,
                if (isPlayingState) 1f else 0f
            )
        // A speed of 1 while playing lets controllers advance the position from currentPositionMs
        // on their own. A speed of 0 freezes it while paused.
        session.setPlaybackState(stateBuilder.build())

        // Update session metadata
        val metaBuilder = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "AURA Ralvarix")
            
        // Duration is left out until it is known, so controllers don't show a zero-length track.
        // currentDurationMs only changes on positive values, so it holds the last known duration.
        if (currentDurationMs > 0) {
            metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, currentDurationMs)
        }
        currentCoverBitmap?.let {
            metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it)
        }
        session.setMetadata(metaBuilder.build())

        // Define PendingIntent for buttons (FLAG_IMMUTABLE required for PendingIntents on Android 12+)
        val pFlag = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Each button gets its own request code and action, and setPackage aims the broadcast at
        // this app. The buttons are added as previous, play/pause, next, which matches indices 0,
        // 1 and 2 in the compact view.
        val pPrev = PendingIntent.getBroadcast(
            this, 1, Intent(ACTION_PREV).setPackage(packageName), pFlag
        )
        val pPlayPause = PendingIntent.getBroadcast(
            this, 2, Intent(ACTION_PLAY_PAUSE).setPackage(packageName), pFlag
        )
        val pNext = PendingIntent.getBroadcast(
            this, 3, Intent(ACTION_NEXT).setPackage(packageName), pFlag
        )

        // Pending intent content view (to open app)
        val contentIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).apply {
                // With SINGLE_TOP and CLEAR_TOP, tapping the notification brings the existing
                // activity forward instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }, pFlag
        )

        // Determine play/pause view
        val playIcon = if (isPlayingState) {
            // The icon and label show what a tap will do: pause while playing, play while paused.
            android.R.drawable.ic_media_pause
        } else {
            android.R.drawable.ic_media_play
        }

        // Build MediaStyle notification
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_aura_launcher)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSubText("AURA • High Fidelity")
            .setContentIntent(contentIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(isPlayingState) // Ongoing only while playing
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_media_previous, "Previous", pPrev
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    playIcon, if (isPlayingState) "Pause" else "Play", pPlayPause
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_media_next, "Next", pNext
                ).build()
            )

        // The large icon is set only once a cover has decoded. Until then the notification has no
        // artwork.
        currentCoverBitmap?.let {
            builder.setLargeIcon(it)
        }

        // On Android 13+ without notification permission, this post is not shown.
        notificationManager?.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * Skips empty addresses and the address already loaded or loading, so repeated updates for one
     * track don't fetch it again. currentCoverUrl is set before the download starts, which marks
     * this address as the newest request.
     */
    private fun loadArtworkBitmap(urlStr: String) {
        if (urlStr.isEmpty() || urlStr == currentCoverUrl) return
        currentCoverUrl = urlStr

        scope.launch(Dispatchers.IO) {
            // The download runs on IO. Any network or malformed-URL error leaves bitmap null, and
            // decodeStream also returns null for data it can't decode.
            var bitmap: Bitmap? = null
            try {
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                val input = connection.inputStream
                bitmap = input.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
            } catch (e: Exception) {
                // A cover that fails to load leaves no bitmap
            }
            // A cover that finishes after a newer one was asked for is dropped. One that failed to
            // load or decode is cleared, and its address is fetched again on the next update.
            runOnUiThread {
                if (urlStr == currentCoverUrl) {
                    currentCoverBitmap = bitmap
                    if (bitmap == null) currentCoverUrl = ""
                    updateNotification()
                }
            }
        }
    }

    /**
     * Seconds are put straight into the script, so 90.5 gives window.auraApp?.seek(90.5).
     */
    fun onSeek(sec: Double) {
        runOnUiThread {
            webView.evaluateJavascript("window.auraApp?.seek($sec)", null)
        }
    }

    override fun onResume() {
        super.onResume()
        // The isInitialized check avoids touching webView if onCreate never got as far as
        // assigning it.
        if (::webView.isInitialized) {
            webView.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        // resumeTimers applies to every WebView in the process, not just this one.
        if (::webView.isInitialized) {
            // Keep JS timers running while in the background
            webView.resumeTimers()
        }
    }

    override fun onStop() {
        super.onStop()
        // Keep JS timers running while in the background
        if (::webView.isInitialized) {
            webView.resumeTimers()
        }
    }

    override fun onDestroy() {
        // Teardown runs in this order: cancel cover downloads, unregister the receiver, release
        // the session, remove the notification, ask the service to stop, then destroy the WebView.
        // instance is cleared just before super.onDestroy.
        scope.cancel()
        try {
            unregisterReceiver(mediaReceiver)
        } catch (e: Exception) {
            // Ignore if already unregistered
        }
        
        mediaSession?.release()
        notificationManager?.cancel(NOTIFICATION_ID)

        // Stop the background playback service when activity completely shuts down
        val stopIntent = Intent(this, AuraPlaybackService::class.java).apply {
            action = AuraPlaybackService.ACTION_STOP
        }
        try {
            startService(stopIntent)
        } catch (e: Exception) {
            // Ignore if failed to start stop command
        }

        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        instance = null
        super.onDestroy()
    }

    /**
     * Methods that page scripts call through window.AndroidAura. They write the activity's fields
     * straight from the bridge thread and hop to the UI thread only for session and notification
     * work.
     */
    inner class AuraNativeBridge {
        @JavascriptInterface
        fun updateMediaNotification(title: String, artist: String, coverUrl: String, isPlaying: Boolean) {
            // Passing 0.0 means the duration is unknown, so the stored duration is left as it was.
            updateMediaNotificationWithDuration(title, artist, coverUrl, isPlaying, 0.0)
        }

        @JavascriptInterface
        fun updateMediaNotificationWithDuration(title: String, artist: String, coverUrl: String, isPlaying: Boolean, durationSec: Double) {
            // Stores the track and starts the cover download. It then sends the same values to
            // AuraPlaybackService as ACTION_UPDATE and rebuilds this activity's own notification.
            // Example: durationSec 215.4 stores 215400 ms.
            currentTitle = title
            currentArtist = artist
            isPlayingState = isPlaying
            if (durationSec > 0) {
                currentDurationMs = (durationSec * 1000).toLong()
            }
            // Runs on the bridge thread. It only reads and sets currentCoverUrl here and leaves
            // the fetch to the scope.
            loadArtworkBitmap(coverUrl)
            
            // Start or update foreground service
            val serviceIntent = Intent(this@MainActivity, AuraPlaybackService::class.java).apply {
                action = AuraPlaybackService.ACTION_UPDATE
                putExtra(AuraPlaybackService.EXTRA_TITLE, title)
                putExtra(AuraPlaybackService.EXTRA_ARTIST, artist)
                putExtra(AuraPlaybackService.EXTRA_COVER_URL, coverUrl)
                putExtra(AuraPlaybackService.EXTRA_IS_PLAYING, isPlaying)
                putExtra(AuraPlaybackService.EXTRA_DURATION_SEC, durationSec)
            }
            try {
                // A failure to start the service is printed and otherwise ignored, so the
                // activity's notification below is still rebuilt.
                ContextCompat.startForegroundService(this@MainActivity, serviceIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            runOnUiThread {
                updateNotification()
            }
        }

        @JavascriptInterface
        fun updatePlaybackProgress(positionSec: Double, durationSec: Double) {
            // Example: positionSec 42.75 gives 42750 ms, and toLong drops any fraction of a
            // millisecond.
            currentPositionMs = (positionSec * 1000).toLong()
            if (durationSec > 0) {
                currentDurationMs = (durationSec * 1000).toLong()
            }
            
            // Only the playback state is rebuilt here, not the metadata or the notification, so
            // progress ticks don't repost the notification. The duration stored above appears on
            // the next full updateNotification.
            runOnUiThread {
                mediaSession?.let { session ->
                    val stateBuilder = PlaybackState.Builder()
                        .setActions(
                            PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackState.ACTION_SEEK_TO
                        )
                        .setState(
                            if (isPlayingState) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                            currentPositionMs,
                            if (isPlayingState) 1f else 0f
                        )
                    session.setPlaybackState(stateBuilder.build())
                }
            }
        }

        @JavascriptInterface
        fun updatePlayState(isPlaying: Boolean) {
            // Only the play flag changes, and the service intent carries just EXTRA_IS_PLAYING.
            isPlayingState = isPlaying
            
            // Update service foreground notification playback status
            val serviceIntent = Intent(this@MainActivity, AuraPlaybackService::class.java).apply {
                action = AuraPlaybackService.ACTION_UPDATE
                putExtra(AuraPlaybackService.EXTRA_IS_PLAYING, isPlaying)
            }
            try {
                ContextCompat.startForegroundService(this@MainActivity, serviceIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The rebuild swaps the play/pause icon and label, and makes the notification ongoing
            // only while playing.
            runOnUiThread {
                updateNotification()
            }
        }

        @JavascriptInterface
        fun stopNotification() {
            // Stop foreground service
            val serviceIntent = Intent(this@MainActivity, AuraPlaybackService::class.java).apply {
                action = AuraPlaybackService.ACTION_STOP
            }
            try {
                startService(serviceIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            runOnUiThread {
                notificationManager?.cancel(NOTIFICATION_ID)
                mediaSession?.isActive = false
            }
        }
    }
}
