/*
 * Hosts EqualizerScreen in a plain ComponentActivity over the application's equalizer, attached to
 * session 1 under the EngineEqualizer shadow. It checks the screen without a Compose test rule:
 * each helper re-reads the merged semantics tree, finds nodes by their text, and invokes their
 * click, progress or text-layout actions directly. Each action is followed by a check of both the
 * equalizer's state and what the screen now shows.
 */
package com.ralvarix.aura.ui

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.ralvarix.aura.AuraApplication
import com.ralvarix.aura.EngineEqualizer
import com.ralvarix.aura.ui.screens.equalizer.EqualizerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Job 15: EqualizerScreen over the app's equalizer, read and driven through its semantics tree. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineEqualizer::class])
class EqualizerScreenTest {
    private val equalizer = (RuntimeEnvironment.getApplication() as AuraApplication).playerController.equalizer
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        // Lets the main looper run 100 ms of pending work, so the tree read below reflects any
        // state change the last action caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // setContent adds a ComposeView as the content frame's first child; its first child is the
        // Compose root, which is cast to RootForTest.
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val root = composeView.getChildAt(0) as RootForTest
        root.measureAndLayoutForTest()
        return root.semanticsOwner.getAllSemanticsNodes(true)
    }
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    private fun texts() = nodes().mapNotNull { it.text() }
    private fun node(text: String) = nodes().first { it.text() == text }
    private fun click(node: SemanticsNode) = node.config[SemanticsActions.OnClick].action!!()
    private fun sliders() = nodes().filter { SemanticsActions.SetProgress in it.config }
    /**
     * A preset pill counts as selected when its text is laid out in bold, which is read from the
     * layout result that GetTextLayoutResult fills in.
     */
    private fun boldPills() = listOf("Flat", "Bass Boost", "Ralvarix Vocal", "Harman Target", "Rock").filter {
        val layout = mutableListOf<TextLayoutResult>()
        node(it).config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        layout.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun everyControlWritesThroughTheEqualizer() {
        equalizer.attachToSession(1)
        var closed = false
        activity.setContent { EqualizerScreen(equalizer) { closed = true } }

        assertTrue(texts().containsAll(listOf("Equalizer & DSP", "MASTER EQ", "60 Hz", "230 Hz", "910 Hz", "3 kHz", "14 kHz")))
        assertEquals(5, texts().count { it == "0.0 dB" })
        assertEquals(listOf("Flat"), boldPills())

        click(node("Bass Boost"))
        assertEquals("Bass Boost", equalizer.activePreset.value)
        // Bass Boost's 1200, 900, 400, 0 and 100 mB are shown as dB: millibels divided by 100,
        // with one decimal and a plus sign above zero.
        assertTrue(texts().containsAll(listOf("+12.0 dB", "+9.0 dB", "+4.0 dB", "0.0 dB", "+1.0 dB")))
        assertEquals(listOf("Bass Boost"), boldPills())

        // The third slider is the 910 Hz band. Its progress is in millibels, so -650 reads -6.5 dB
        // and no preset stays selected.
        sliders()[2].config[SemanticsActions.SetProgress].action!!(-650f)
        assertEquals(-650, equalizer.bandLevels.value[2])
        assertTrue("-6.5 dB" in texts())
        assertEquals(emptyList<String>(), boldPills())

        // The first toggleable node is the enable switch; turning it off disables all five band
        // sliders.
        click(nodes().first { SemanticsProperties.ToggleableState in it.config })
        assertFalse(equalizer.isEnabled.value)
        assertEquals(5, sliders().count { SemanticsProperties.Disabled in it.config })

        click(nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Close") })
        assertTrue(closed)
    }
}
