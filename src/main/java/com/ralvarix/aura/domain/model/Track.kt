package com.ralvarix.aura.domain.model

/**
 * Core Track representation for Aura.
 * Supports both Local Media and Online YouTube streaming tracks.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val year: Int = 2024,
    val durationSec: Int,
    val coverUrl: String,
    val accentColorHex: String = "#E63946",
    
    // Audio source type profile
    val source: AudioSource,
    
    // For YouTube tracks
    val videoId: String? = null,
    
    // For Local tracks (file / content URI)
    val localUri: String? = null,
    
    // Active stream/streaming url
    val audioUrl: String? = null,
    
    // Favourite flag
    val isFavorite: Boolean = false
) {
    val durationFormatted: String
        get() {
            // Minutes are not rolled into hours, so 3725 seconds gives "62:05".
            val m = durationSec / 60
            val s = durationSec % 60
            // Seconds are zero-padded to two digits, so 245 seconds shows as "4:05" rather than
            // "4:5".
            return "%d:%02d".format(m, s)
        }
}
