package com.ralvarix.aura.playback

import android.media.audiofx.Equalizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Audio equalizer manager wrapping Android's native [Equalizer] engine.
 * Attaches to an audio session ID and exports reactive band properties.
 */
class AuraEqualizer {

    private var equalizer: Equalizer? = null

    private val _isEnabled = MutableStateFlow(true)
    val isEnabled: StateFlow<Boolean> = _isEnabled

    // Band level values in millibels
    private val _bandLevels = MutableStateFlow<List<Int>>(emptyList())
    val bandLevels: StateFlow<List<Int>> = _bandLevels

    // Band center frequencies in Hz
    private val _bandFrequencies = MutableStateFlow<List<Int>>(emptyList())
    val bandFrequencies: StateFlow<List<Int>> = _bandFrequencies

    // Active preset profile status
    private val _activePreset = MutableStateFlow("Flat")
    val activePreset: StateFlow<String> = _activePreset

    /**
     * Attaches the Equalizer to an active audio session ID.
     */
    fun attachToSession(audioSessionId: Int) {
        try {
            equalizer?.release()
            equalizer = null
            // Any previous engine is released and dropped first so only one Equalizer stays bound,
            // and none is left released if the new one fails; priority 0 is used and the stored
            // enabled flag is carried over.
            equalizer = Equalizer(0, audioSessionId).apply {
                enabled = _isEnabled.value
            }

            // Band lists stay empty until an engine is attached, and are rebuilt from the engine
            // on every attach.
            syncFromEngine()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun syncFromEngine() {
        val eq = equalizer ?: return
        val bands = eq.numberOfBands
        val freqs = mutableListOf<Int>()
        val levels = mutableListOf<Int>()

        for (i in 0 until bands) {
            // getCenterFreq reports milliHertz, so dividing by 1000 turns 1000000 into 1000 Hz for
            // the exported list.
            val cf = eq.getCenterFreq(i.toShort()) / 1000 // Convert mHz to Hz
            freqs.add(cf)

            val level = eq.getBandLevel(i.toShort()).toInt()
            levels.add(level)
        }

        _bandFrequencies.value = freqs
        _bandLevels.value = levels
    }

    fun setEnabled(enabled: Boolean) {
        _isEnabled.value = enabled
        // The flag is kept even without an engine so the next attach starts in the same state.
        equalizer?.enabled = enabled
    }

    /**
     * Sets a single frequency band level in millibels.
     */
    fun setBandLevel(bandIndex: Int, levelMillibels: Int) {
        try {
            equalizer?.setBandLevel(bandIndex.toShort(), levelMillibels.toShort())
            
            // Update local cache state flow
            val currentList = _bandLevels.value.toMutableList()
            // The cached list is updated only for indices already known from the engine, so an
            // out-of-range index never grows it.
            if (bandIndex in currentList.indices) {
                currentList[bandIndex] = levelMillibels
                _bandLevels.value = currentList
            }
            // Any manual band change marks the preset as Custom, even when no engine is attached.
            _activePreset.value = "Custom"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applies a named preset curve across the equalizer bands:
     * - Bass Boost, Rock, Harman Target, Ralvarix Vocal
     * - Flat for any other name
     */
    fun applyPreset(presetName: String) {
        // The preset name is recorded even with no engine attached, in which case no band levels
        // change.
        _activePreset.value = presetName
        val eq = equalizer ?: return
        val bands = eq.numberOfBands
        
        // Relative multipliers per band index
        val multipliers = when (presetName) {
            "Bass Boost" -> listOf(6.0f, 4.5f, 2.0f, 0.0f, 0.5f)
            "Rock" -> listOf(4.5f, 1.5f, -1.0f, 2.5f, 4.0f)
            "Harman Target" -> listOf(4.0f, 2.0f, 0.5f, 2.5f, 1.0f)
            "Ralvarix Vocal" -> listOf(-1.0f, 1.5f, 3.5f, 2.0f, -0.5f)
            else -> listOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f) // Flat
        }

        val levelRange = eq.bandLevelRange
        // Falls back to 1500 millibels when the engine reports no range.
        val maxDb = levelRange?.get(1)?.toInt() ?: 1500

        for (i in 0 until bands) {
            // Engines with more than five bands get zero for the extra bands; with fewer bands the
            // extra multipliers are ignored.
            val multiplier = if (i in multipliers.indices) multipliers[i] else 0.0f
            // Scale multiplier (6 = maximum) proportionally to the system maximum level
            val millibels = ((multiplier / 6.0f) * maxDb).toInt().coerceIn(-maxDb, maxDb)
            setBandLevel(i, millibels)
        }
        // setBandLevel marks the preset as "Custom"; restore the applied preset name
        _activePreset.value = presetName
    }

    fun release() {
        equalizer?.release()
        equalizer = null
    }
}
