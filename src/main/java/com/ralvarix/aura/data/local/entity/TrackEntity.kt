package com.ralvarix.aura.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored track of the library. lastPlayedAt is 0 until the track is played, then the time of its
 * latest play in epoch milliseconds.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationSec: Int,
    val coverUrl: String,
    val accentColorHex: String,
    val isFavorite: Boolean,
    val format: String,
    val bitDepth: Int,
    val sampleRateHz: Int,
    val isLossless: Boolean,
    val localUri: String?,
    val videoId: String?,
    val lastPlayedAt: Long = 0L
)
