/*
 * Draws an equalizer control screen from the state held in an AuraEqualizer and sends every user
 * edit back to it. Four state flows are collected at the top, so any change in the equalizer
 * recomposes the screen. The layout runs top to bottom: a header with a back button and a master
 * switch, a horizontally scrolling row of preset pills, then one slider row per band. No control
 * keeps local state; each one calls an equalizer method and shows whatever value the flows emit
 * next.
 */
package com.ralvarix.aura.ui.screens.equalizer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvarix.aura.playback.AuraEqualizer
import com.ralvarix.aura.ui.theme.AccentCrimson
import com.ralvarix.aura.ui.theme.AmoledBlack
import com.ralvarix.aura.ui.theme.BorderSubtle
import com.ralvarix.aura.ui.theme.GoldRalvarix
import com.ralvarix.aura.ui.theme.SurfacePill
import com.ralvarix.aura.ui.theme.TextMuted
import com.ralvarix.aura.ui.theme.TextPrimary
import com.ralvarix.aura.ui.theme.TextSecondary

/**
 * Takes the equalizer as the only source of displayed values, and calls onClose only from the back
 * button in the header.
 */
@Composable
fun EqualizerScreen(
    equalizer: AuraEqualizer,
    onClose: () -> Unit
) {
    // collectAsState turns each flow into Compose state, so an emission from the equalizer
    // triggers recomposition of the parts that read it.
    val isEnabled by equalizer.isEnabled.collectAsState()
    val bandLevels by equalizer.bandLevels.collectAsState()
    val bandFreqs by equalizer.bandFrequencies.collectAsState()
    val activePreset by equalizer.activePreset.collectAsState()

    // These names are passed unchanged to applyPreset and compared with activePreset by exact
    // string equality, so a preset name from the equalizer that is not in this list leaves every
    // pill unhighlighted. The list is rebuilt on each recomposition.
    val presets = listOf("Flat", "Bass Boost", "Ralvarix Vocal", "Harman Target", "Rock")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AmoledBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp)
    ) {
        // Top Header Bar with Toggle Master Switch
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, contentDescription = "Close", tint = TextPrimary) }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Equalizer & DSP",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "MASTER EQ",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.width(8.dp))
                // The switch shows isEnabled from the flow rather than its own state, so it only
                // flips once the equalizer emits the new value after setEnabled.
                Switch(
                    checked = isEnabled,
                    onCheckedChange = { equalizer.setEnabled(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = TextPrimary,
                        checkedTrackColor = AccentCrimson
                    )
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Preset Selector Pills Row (Harman / Ralvarix Tunings)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Exactly one pill is highlighted only when activePreset matches one of these strings
            // character for character.
            presets.forEach { p ->
                val isSelected = p == activePreset
                // clip comes before background and border so both follow the circle shape, and
                // clickable comes before padding so the padded area also responds to taps.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (isSelected) AccentCrimson else SurfacePill)
                        .border(1.dp, if (isSelected) AccentCrimson else BorderSubtle, CircleShape)
                        .clickable { equalizer.applyPreset(p) }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = p,
                        color = if (isSelected) TextPrimary else TextSecondary,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            text = "GRAPHIC EQUALIZER BANDS",
            color = TextMuted,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp
        )
        Spacer(Modifier.height(12.dp))

        // Band faders
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            // Rows are driven by bandLevels, so the number of faders follows the level list even
            // when the frequency list has a different length.
            bandLevels.forEachIndexed { index, level ->
                val freq = bandFreqs.getOrElse(index) { (index + 1) * 1000 }
                // Integer division drops the remainder, so 1500 displays as "1 kHz" and 12500 as
                // "12 kHz", while 999 stays "999 Hz".
                val freqLabel = if (freq >= 1000) "${freq / 1000} kHz" else "$freq Hz"
                // Levels are treated as millibels, so dividing by 100 gives decibels: -350 becomes
                // -3.5.
                val dbVal = level / 100f

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Band Frequency Label
                    Text(
                        text = freqLabel,
                        color = TextSecondary,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(65.dp)
                    )

                    // Band level slider in millibels
                    Slider(
                        value = level.toFloat(),
                        onValueChange = { newVal ->
                            equalizer.setBandLevel(index, newVal.toInt())
                        },
                        valueRange = -1500f..1500f,
                        colors = SliderDefaults.colors(
                            thumbColor = TextPrimary,
                            activeTrackColor = AccentCrimson,
                            inactiveTrackColor = BorderSubtle
                        ),
                        modifier = Modifier
                            .weight(1f),
                        enabled = isEnabled
                    )

                    // Value Decibels Display
                    Text(
                        text = if (dbVal > 0f) "+%.1f dB".format(dbVal) else "%.1f dB".format(dbVal),
                        color = GoldRalvarix,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(60.dp)
                    )
                }
            }
        }
    }
}
