package com.ralvarix.aura.playback

import android.media.audiofx.Equalizer
import com.ralvarix.aura.AuraApplication
import com.ralvarix.aura.EngineEqualizer
import com.ralvarix.aura.privateField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 14: the app's equalizer on a device's engine (bands at 60 Hz to 14 kHz, levels within ±12 dB). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineEqualizer::class])
class AuraEqualizerTest {
    private val equalizer = (RuntimeEnvironment.getApplication() as AuraApplication).playerController.equalizer

    @Test
    fun bandsLevelsAndPresetsGoThroughTheEngine() {
        equalizer.attachToSession(1)
        val engine = equalizer.privateField<Equalizer>("equalizer")
        assertEquals(listOf(60, 230, 910, 3600, 14000), equalizer.bandFrequencies.value)
        assertEquals(listOf(0, 0, 0, 0, 0), equalizer.bandLevels.value)

        equalizer.setEnabled(false)
        assertFalse(equalizer.isEnabled.value || engine.enabled)

        equalizer.setBandLevel(1, 300)
        equalizer.setBandLevel(7, 900)
        assertEquals(listOf(0, 300, 0, 0, 0), equalizer.bandLevels.value)
        assertEquals(300.toShort(), engine.getBandLevel(1))
        assertEquals("Custom", equalizer.activePreset.value)

        // Each curve is scaled so that 6 reaches the engine's maximum of 1200 mB.
        equalizer.applyPreset("Bass Boost")
        assertEquals(listOf(1200, 900, 400, 0, 100), equalizer.bandLevels.value)
        assertEquals(1200.toShort(), engine.getBandLevel(0))
        assertEquals("Bass Boost", equalizer.activePreset.value)
        equalizer.applyPreset("Loudness")
        assertEquals(listOf(0, 0, 0, 0, 0), equalizer.bandLevels.value)
        assertEquals("Loudness", equalizer.activePreset.value)

        // A session with no engine leaves no released one, which setEnabled would throw on.
        EngineEqualizer.refusing = true
        equalizer.attachToSession(2)
        EngineEqualizer.refusing = false
        equalizer.setEnabled(true)
    }
}
