package com.ralvarix.aura.domain.repository

import com.ralvarix.aura.domain.model.Track
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface defining all high-level data operations for Aura.
 * Acts as a boundary between the data sources and the rest of the app.
 */
interface MusicRepository {
    // Local library
    fun getLocalTracks(): Flow<List<Track>>
    /**
     * Rescans local media so getLocalTracks can emit the updated list.
     */
    suspend fun refreshLocalLibrary()
    
    // User metrics
    fun getRecentlyPlayed(): Flow<List<Track>>
    fun getFavoriteTracks(): Flow<List<Track>>
    /**
     * currentFav is the state before toggling, so the stored value becomes its opposite.
     */
    suspend fun toggleFavorite(trackId: String, currentFav: Boolean)
    suspend fun recordTrackPlayed(trackId: String)

    // YouTube music
    suspend fun getPopularYouTubeMusic(): List<Track>
    suspend fun searchYouTubeMusic(query: String): List<Track>
}
