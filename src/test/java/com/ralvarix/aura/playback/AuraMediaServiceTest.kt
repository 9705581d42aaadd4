/*
 * Builds AuraMediaService under Robolectric and checks that its MediaSession wraps the same
 * ExoPlayer that the application's player controller owns. It then checks how onTaskRemoved
 * depends on that player's state: with a media item set and play requested the service keeps
 * running, and once the items are cleared it stops itself.
 */
package com.ralvarix.aura.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.ralvarix.aura.AuraApplication
import com.ralvarix.aura.privateField
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 16: the Media3 session service over the app's ExoPlayer. */
@RunWith(RobolectricTestRunner::class)
class AuraMediaServiceTest {
    @Test
    fun aSessionOverTheAppsPlayerThatStopsOnTaskRemovalOnlyWhenIdle() {
        val exoPlayer = (RuntimeEnvironment.getApplication() as AuraApplication).playerController.exoPlayer!!
        val service = Robolectric.buildService(AuraMediaService::class.java).create().get()
        assertSame(exoPlayer, service.privateField<MediaSession>("mediaSession").player)

        exoPlayer.setMediaItem(MediaItem.fromUri("file:///song.wav"))
        exoPlayer.play()
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // With its items cleared the player has nothing to play, which is the idle case named by
        // the test.
        exoPlayer.clearMediaItems()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
