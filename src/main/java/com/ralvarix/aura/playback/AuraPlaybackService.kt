/*
 * Keeps a playback notification and media session in the foreground while another part of the app
 * plays audio. Callers send ACTION_START or ACTION_UPDATE intents carrying title, artist, cover
 * URL, playing flag, duration and position. onStartCommand merges these into the service's fields,
 * holds or releases the wake lock, and reposts the foreground notification. buildNotification also
 * pushes those fields into the media session as playback state and metadata. Cover art downloads
 * on an IO coroutine and is written back on Main before the notification is reposted. Session
 * callbacks and notification buttons forward controls to MainActivity, and ACTION_STOP or
 * destruction releases the wake lock, audio focus and foreground state.
 */
package com.ralvarix.aura.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import com.ralvarix.aura.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AURA Foreground Service
 * Keeps playback running in the background and shows the media notification
 * connected to a media session.
 */
class AuraPlaybackService : Service() {

    /**
     * The action and extra strings form the intent protocol callers use to drive the service.
     * serviceRunning is a process-wide flag set in onCreate and cleared in stopPlayback, exposed
     * read-only through isServiceRunning.
     */
    companion object {
        const val ACTION_START = "com.ralvarix.aura.playback.ACTION_START"
        const val ACTION_UPDATE = "com.ralvarix.aura.playback.ACTION_UPDATE"
        const val ACTION_STOP = "com.ralvarix.aura.playback.ACTION_STOP"

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_ARTIST = "extra_artist"
        const val EXTRA_COVER_URL = "extra_cover_url"
        const val EXTRA_IS_PLAYING = "extra_is_playing"
        /**
         * Duration and position travel as Double seconds and are stored as whole milliseconds.
         */
        const val EXTRA_DURATION_SEC = "extra_duration_sec"
        const val EXTRA_POSITION_SEC = "extra_position_sec"

        /**
         * The same id is used by startForeground and by the notify in loadArtwork, so an artwork
         * refresh replaces the foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "aura_playback_channel"

        private var serviceRunning = false
        val isServiceRunning: Boolean get() = serviceRunning
    }

    /**
     * The SupervisorJob keeps one failed artwork job from cancelling the others. The scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var mediaSession: android.media.session.MediaSession? = null
    /**
     * These defaults show until the first update supplies values. The fields are written only from
     * onStartCommand and the Main block of loadArtwork.
     */
    private var currentTitle: String = "AURA Ralvarix"
    private var currentArtist: String = "Direct Bitstream Output"
    /**
     * An empty value means no cover is loaded, so any non-empty URL that arrives next starts a
     * download.
     */
    private var currentCoverUrl: String = ""
    private var currentCoverBitmap: Bitmap? = null
    private var isPlayingState: Boolean = false
    /**
     * Zero means the duration is unknown, and buildNotification then leaves it out of the
     * metadata.
     */
    private var currentDurationMs: Long = 0L
    private var currentPositionMs: Long = 0L
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    private var audioManager: android.media.AudioManager? = null
    private var audioFocusRequest: android.media.AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        serviceRunning = true

        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            wakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "AURA:PlaybackWakeLock")
            // Without reference counting, a single release frees the lock however many times
            // acquire ran during repeated updates.
            wakeLock?.setReferenceCounted(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Order matters here: the channel must exist before startForeground posts on it, and the
        // session must exist before buildNotification reads its token.
        createNotificationChannel()
        setupMediaSession()
        requestRalvarixAudioFocus()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system restarts a sticky service; nothing is posted until
        // a real update comes in.
        if (intent == null) return START_STICKY

        when (intent.action) {
            ACTION_START, ACTION_UPDATE -> {
                val title = intent.getStringExtra(EXTRA_TITLE)
                // A missing or empty title keeps the previous one, so an update intent can carry
                // only the fields that changed.
                if (!title.isNullOrEmpty()) currentTitle = title
                val artist = intent.getStringExtra(EXTRA_ARTIST)
                if (!artist.isNullOrEmpty()) currentArtist = artist
                val newCoverUrl = intent.getStringExtra(EXTRA_COVER_URL)
                // When the flag is absent, the current playing state is kept.
                isPlayingState = intent.getBooleanExtra(EXTRA_IS_PLAYING, isPlayingState)
                
                val durationSec = intent.getDoubleExtra(EXTRA_DURATION_SEC, 0.0)
                // A zero, negative or missing duration leaves the stored one; for example, 215.5 s
                // becomes 215500 ms.
                if (durationSec > 0.0) {
                    currentDurationMs = (durationSec * 1000.0).toLong()
                }
                
                // The -1.0 default lets a position of 0.0 (the track start) be applied while an
                // absent extra changes nothing.
                val positionSec = intent.getDoubleExtra(EXTRA_POSITION_SEC, -1.0)
                if (positionSec >= 0.0) {
                    currentPositionMs = (positionSec * 1000.0).toLong()
                }

                // The same URL is not fetched twice, and an empty URL does not clear a cover
                // already shown.
                if (!newCoverUrl.isNullOrEmpty() && newCoverUrl != currentCoverUrl) {
                    currentCoverUrl = newCoverUrl
                    loadArtwork(newCoverUrl)
                }

                // Hold the CPU wake lock while playing, so playback keeps running while the screen
                // is off, and release it once paused.
                try {
                    if (isPlayingState && wakeLock?.isHeld == false) {
                        // The timeout is 12*60*60*1000 = 43,200,000 ms; after that the lock lapses
                        // on its own even if playback continues.
                        wakeLock?.acquire(12 * 60 * 60 * 1000L) // 12 hours tops safety
                    } else if (!isPlayingState && wakeLock?.isHeld == true) {
                        wakeLock?.release()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // startForeground runs on every start or update, which both keeps the service in
                // the foreground and replaces the notification's content.
                val notification = buildNotification()
                try {
                    // From Q on, the media playback foreground type is passed with the
                    // notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            ACTION_STOP -> {
                stopPlayback()
                // START_NOT_STICKY keeps the system from recreating a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    private fun requestRalvarixAudioFocus() {
        try {
            audioManager = getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Focus is requested once, from onCreate. Because the listener ignores every change,
            // losing focus to another app does not pause anything here.
            audioFocusRequest = android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener { _ ->
                    // Focus changes are ignored
                }
                .build()
            // The request result is not checked; a delayed grant is accepted by the builder.
            audioManager?.requestAudioFocus(audioFocusRequest!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupMediaSession() {
        val session = android.media.session.MediaSession(this, "AuraPlaybackServiceSession")
        session.setCallback(object : android.media.session.MediaSession.Callback() {
            // onPlay and onPause call the page's toggle only when it would reach the asked state.
            override fun onPlay() {
                // Media button and lock screen controls are forwarded to MainActivity
                if (!isPlayingState) MainActivity.instance?.onActionPlayPause()
            }

            override fun onPause() {
                // The toggle fires only from the playing state, which is the last value sent by an
                // intent. A stale flag therefore skips the toggle.
                if (isPlayingState) MainActivity.instance?.onActionPlayPause()
            }

            override fun onSkipToNext() {
                // If MainActivity.instance is null, the command is dropped.
                MainActivity.instance?.onActionNext()
            }

            override fun onSkipToPrevious() {
                MainActivity.instance?.onActionPrev()
            }

            override fun onSeekTo(pos: Long) {
                // The session reports milliseconds, while the page expects seconds; for example,
                // 90500 becomes 90.5.
                val posSec = pos / 1000.0
                MainActivity.instance?.runOnUiThread {
                    MainActivity.instance?.onSeek(posSec)
                }
            }
        })
        // The session must be active before media buttons and lock screen controls are routed to
        // it.
        session.isActive = true
        mediaSession = session
    }

    private fun createNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "AURA Ralvarix Background Playback",
            NotificationManager.IMPORTANCE_LOW // LOW = shown quietly, without sound
        ).apply {
            description = "Keeps AURA audio playing in background and while gaming"
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // If the session is absent, the token is null and the MediaStyle carries no session link.
        val token = mediaSession?.sessionToken
        
        // Update session playback state and metadata
        mediaSession?.let { session ->
            val stateBuilder = android.media.session.PlaybackState.Builder()
                .setActions(
                    android.media.session.PlaybackState.ACTION_PLAY or
                    android.media.session.PlaybackState.ACTION_PAUSE or
                    android.media.session.PlaybackState.ACTION_PLAY_PAUSE or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                    android.media.session.PlaybackState.ACTION_SEEK_TO
                )
                .setState(
                    if (isPlayingState) android.media.session.PlaybackState.STATE_PLAYING 
                    else android.media.session.PlaybackState.STATE_PAUSED,
                    currentPositionMs,
                    if (isPlayingState) 1.0f else 0.0f
                )
            // The position is stamped with speed 1.0 while playing, so system UIs can advance the
            // progress themselves. Speed 0.0 while paused freezes the progress.
            session.setPlaybackState(stateBuilder.build())

            val metadataBuilder = android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, currentTitle)
                .putString(android.media.MediaMetadata.METADATA_KEY_ARTIST, currentArtist)
                .putString(android.media.MediaMetadata.METADATA_KEY_ALBUM, "AURA Ralvarix")
            
            if (currentDurationMs > 0) {
                metadataBuilder.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, currentDurationMs)
            }
            currentCoverBitmap?.let {
                metadataBuilder.putBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART, it)
            }
            session.setMetadata(metadataBuilder.build())
        }

        // Content pending intent opens the primary Activity
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // MediaButtons actions pending intents via broadcasts
        val pPrev = PendingIntent.getBroadcast(this, 1, Intent(MainActivity.ACTION_PREV).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The distinct request codes 1, 2 and 3 keep the three broadcasts from matching one
        // another and being merged. setPackage confines them to this app.
        val pPlayPause = PendingIntent.getBroadcast(this, 2, Intent(MainActivity.ACTION_PLAY_PAUSE).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pNext = PendingIntent.getBroadcast(this, 3, Intent(MainActivity.ACTION_NEXT).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The middle button's icon and label follow the stored playing flag.
        val playPauseIcon = if (isPlayingState) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play

        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.ralvarix.aura.R.drawable.ic_aura_launcher)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSubText("AURA • Background Playback Active")
            .setContentIntent(contentIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(isPlayingState)
            .setStyle(Notification.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(0, 1, 2))
            .addAction(Notification.Action.Builder(android.R.drawable.ic_media_previous, "Previous", pPrev).build())
            .addAction(Notification.Action.Builder(playPauseIcon, if (isPlayingState) "Pause" else "Play", pPlayPause).build())
            .addAction(Notification.Action.Builder(android.R.drawable.ic_media_next, "Next", pNext).build())

        currentCoverBitmap?.let {
            builder.setLargeIcon(it)
        }

        return builder.build()
    }

    /**
     * Connect and read each time out after 4 s. Field writes and the notification refresh are
     * moved to Main, where buildNotification reads those fields. A cover that fails to load or
     * decode is cleared, and its address is fetched again on the next update. A download that a
     * newer cover overtook is dropped.
     */
    private fun loadArtwork(urlStr: String) {
        scope.launch(Dispatchers.IO) {
            var bitmap: Bitmap? = null
            try {
                val url = java.net.URL(urlStr)
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.doInput = true
                conn.connect()
                // decodeStream returns null for data it cannot decode, which ends the same way as
                // a failed download.
                bitmap = conn.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) }
                conn.disconnect()
            } catch (e: Exception) {
                // A cover that fails to load leaves no bitmap
            }
            withContext(Dispatchers.Main) {
                // A cover that finishes after a newer one was asked for is dropped.
                if (urlStr != currentCoverUrl) return@withContext
                currentCoverBitmap = bitmap
                if (bitmap == null) currentCoverUrl = ""
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // notify is used here instead of startForeground because the service is already in
                // the foreground from onStartCommand.
                nm.notify(NOTIFICATION_ID, buildNotification())
            }
        }
    }

    /**
     * Runs both from ACTION_STOP and again from onDestroy. The isHeld check and the null checks
     * let the second run pass without releasing twice.
     */
    private fun stopPlayback() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {}
        try {
            if (audioFocusRequest != null) {
                audioManager?.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } catch (e: Exception) {}
        mediaSession?.isActive = false
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        serviceRunning = false
    }

    override fun onDestroy() {
        // Cancelling first stops a pending artwork job from reposting the notification after it
        // has been removed.
        scope.cancel()
        stopPlayback()
        // The session is released only after stopPlayback has deactivated it, and the field is
        // cleared so that nothing refers to the released session.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
