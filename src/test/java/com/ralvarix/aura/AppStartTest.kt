/*
 * Robolectric check of the cold start. It resolves the launcher activity through the package
 * manager, takes that activity through setup and asserts on the state start-up leaves behind. The
 * checks cover the WebView shell and its script bridge, the window colour, the notification
 * channel, the media session, the broadcast receiver and the permission request. The printed line
 * reports the application, the activity, the loaded URL and the bridge class it found.
 */
package com.ralvarix.aura

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.session.MediaSession
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1, and README's start: the launcher intent's activity on the AuraApplication, printing what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherIntentStartsTheWebPlayerShell() {
        val app = RuntimeEnvironment.getApplication()
        // Resolved through the manifest, so the test follows whichever activity the launcher entry
        // names.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<out Activity>
        // setup drives the activity through create, start and resume, so everything those
        // callbacks do is in place before the checks.
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()

        // The WebView has to be the first child of the content view, or the cast fails.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val loaded = shadowOf(webView).lastLoadedUrl
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidAura")
        println("Started ${app.javaClass.name} -> ${activity.javaClass.name}; WebView loaded $loaded; " +
            "bridge AndroidAura registered: ${bridge?.javaClass?.name}")

        assertTrue(app is AuraApplication)
        assertTrue(activity is MainActivity)
        assertEquals("https://player.example", loaded)
        assertNotNull(bridge)
        assertEquals(Color.BLACK, (activity.window.decorView.background as ColorDrawable).color)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(MainActivity.CHANNEL_ID))
        assertTrue(activity.privateField<MediaSession>("mediaSession").isActive)
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(MainActivity.ACTION_PLAY_PAUSE)))
        // Robolectric records a runtime permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
    }
}
