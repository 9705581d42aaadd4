/*
 * Wraps the application's ExoPlayer in one MediaSession on create, hands that session to every
 * controller, and releases it on destroy.
 */
package com.ralvarix.aura.playback

import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.ralvarix.aura.AuraApplication

/**
 * MediaSession service.
 * Exposes Aura's player to system media controls.
 */
class AuraMediaService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // If the application is not AuraApplication or has no player, no session is built and
        // onGetSession returns null.
        val exoPlayer = (application as? AuraApplication)
            ?.playerController?.exoPlayer
            
        if (exoPlayer != null) {
            mediaSession = MediaSession.Builder(this, exoPlayer).build()
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // When the task is removed, the service stops only if there is no player, playback is not
        // requested, or the queue is empty.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        mediaSession?.run {
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
