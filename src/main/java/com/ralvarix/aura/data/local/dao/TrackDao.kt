/*
 * Room data access for the tracks table. The three list queries return Flows that Room re-runs and
 * re-emits whenever the table changes, so anything observing them sees scans, favourite toggles
 * and plays without asking again. A scan goes through insertTracks, which reads each stored row
 * first and then writes the merged rows in one transaction. The two UPDATE queries each change one
 * column of one row by id.
 */
package com.ralvarix.aura.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.ralvarix.aura.data.local.entity.TrackEntity
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TrackDao {

    @Query("SELECT * FROM tracks ORDER BY title")
    abstract fun getAllTracks(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE isFavorite = 1 ORDER BY title")
    abstract fun getFavoriteTracks(): Flow<List<TrackEntity>>

    /**
     * Rows never played keep lastPlayedAt at 0 and are left out; the newest play comes first.
     */
    @Query("SELECT * FROM tracks WHERE lastPlayedAt > 0 ORDER BY lastPlayedAt DESC")
    abstract fun getRecentlyPlayed(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks WHERE id = :trackId")
    abstract suspend fun getTrack(trackId: String): TrackEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun replaceTracks(tracks: List<TrackEntity>)

    /**
     * Stores scanned tracks. A track already stored keeps its favourite flag and last-played time,
     * which a scan doesn't know.
     */
    @Transaction
    open suspend fun insertTracks(tracks: List<TrackEntity>) {
        // REPLACE rewrites a whole row, so without the copy a rescan would reset isFavorite to the
        // scan's value and lastPlayedAt to 0. Tracks not yet stored are written as scanned, and
        // stored tracks missing from the list are left untouched.
        replaceTracks(tracks.map { track ->
            getTrack(track.id)?.let { stored ->
                track.copy(isFavorite = stored.isFavorite, lastPlayedAt = stored.lastPlayedAt)
            } ?: track
        })
    }

    /**
     * An id with no row changes nothing.
     */
    @Query("UPDATE tracks SET isFavorite = :isFavorite WHERE id = :trackId")
    abstract suspend fun updateFavorite(trackId: String, isFavorite: Boolean)

    @Query("UPDATE tracks SET lastPlayedAt = :playedAt WHERE id = :trackId")
    abstract suspend fun updateLastPlayed(trackId: String, playedAt: Long)
}
