package com.ralvarix.aura.data.repository

import com.ralvarix.aura.data.local.dao.TrackDao
import com.ralvarix.aura.data.local.entity.TrackEntity
import com.ralvarix.aura.data.local.scanner.LocalAudioScanner
import com.ralvarix.aura.data.remote.YouTubeApiService
import com.ralvarix.aura.domain.model.AudioSource
import com.ralvarix.aura.domain.model.Track
import com.ralvarix.aura.domain.repository.MusicRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * youTubeApiKey is sent with every YouTube request made here.
 */
class MusicRepositoryImpl(
    private val trackDao: TrackDao,
    private val audioScanner: LocalAudioScanner,
    private val youTubeApi: YouTubeApiService,
    private val youTubeApiKey: String
) : MusicRepository {

    override fun getLocalTracks(): Flow<List<Track>> {
        return trackDao.getAllTracks().map { entities ->
            entities.map { it.toDomain() }
        }
    }

    override fun getFavoriteTracks(): Flow<List<Track>> {
        return trackDao.getFavoriteTracks().map { entities ->
            entities.map { it.toDomain() }
        }
    }

    override fun getRecentlyPlayed(): Flow<List<Track>> {
        return trackDao.getRecentlyPlayed().map { entities ->
            entities.map { it.toDomain() }
        }
    }

    override suspend fun refreshLocalLibrary() {
        val scanned = audioScanner.scanDeviceAudio()
        // An empty scan skips the DAO call entirely.
        if (scanned.isNotEmpty()) {
            trackDao.insertTracks(scanned.map { it.toEntity() })
        }
    }

    override suspend fun toggleFavorite(trackId: String, currentFav: Boolean) {
        // The new value comes from the caller's currentFav, not from the stored row, so a stale
        // argument writes the same value again instead of flipping it; for example, true is stored
        // as false.
        trackDao.updateFavorite(trackId, !currentFav)
    }

    override suspend fun recordTrackPlayed(trackId: String) {
        // The last-played timestamp is wall-clock epoch milliseconds.
        trackDao.updateLastPlayed(trackId, System.currentTimeMillis())
    }

    override suspend fun searchYouTubeMusic(query: String): List<Track> {
        try {
            val searchRes = youTubeApi.searchMusic(query = query, apiKey = youTubeApiKey)
            val searchItems = searchRes.items ?: return emptyList()
            // The ids are joined with commas so that all durations come from one details request.
            // Items without a videoId are dropped here and again when Tracks are built.
            val videoIds = searchItems.mapNotNull { item -> item.id?.videoId }.joinToString(",")
            
            // If no item has a video id, the details call is skipped and every track falls back to
            // 210 seconds.
            val detailsRes = if (videoIds.isNotEmpty()) {
                youTubeApi.getVideoDetails(videoIds = videoIds, apiKey = youTubeApiKey)
            } else {
                null
            }
            
            // The map is keyed by video id. If ids repeat, the last entry wins, following
            // associate.
            val detailsMap = detailsRes?.items?.associate { det ->
                (det.id ?: "") to parseIsoDuration(det.contentDetails?.duration)
            } ?: emptyMap()
            
            return searchItems.mapNotNull { item ->
                val vId = item.id?.videoId ?: return@mapNotNull null
                val snippet = item.snippet ?: return@mapNotNull null
                val thumb = snippet.thumbnails?.high?.url ?: snippet.thumbnails?.medium?.url ?: ""
                
                // The Track id gets the "yt-" prefix, and videoId keeps the raw id for playback
                // lookups.
                Track(
                    id = "yt-$vId",
                    title = snippet.title ?: "",
                    artist = snippet.channelTitle ?: "",
                    album = "YouTube Music Stream",
                    durationSec = detailsMap[vId] ?: 210,
                    coverUrl = thumb,
                    accentColorHex = "#E63946",
                    source = AudioSource.YouTubeStream(),
                    videoId = vId
                )
            }
        } catch (e: Exception) {
            // catch (Exception) also catches CancellationException, so it is rethrown here to keep
            // coroutine cancellation working.
            if (e is CancellationException) throw e
            return emptyList()
        }
    }

    override suspend fun getPopularYouTubeMusic(): List<Track> {
        try {
            val popRes = youTubeApi.getPopularMusic(apiKey = youTubeApiKey)
            val items = popRes.items ?: return emptyList()
            
            return items.mapNotNull { item ->
                val vId = item.id ?: return@mapNotNull null
                val snippet = item.snippet ?: return@mapNotNull null
                val thumb = snippet.thumbnails?.high?.url ?: snippet.thumbnails?.medium?.url ?: ""
                
                Track(
                    id = "yt-$vId",
                    title = snippet.title ?: "",
                    artist = snippet.channelTitle ?: "",
                    album = "YouTube Music Trends",
                    durationSec = parseIsoDuration(item.contentDetails?.duration),
                    coverUrl = thumb,
                    accentColorHex = "#E63946",
                    source = AudioSource.YouTubeStream(),
                    videoId = vId
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return emptyList()
        }
    }

    // Parses an ISO 8601 duration such as "PT1H2M3S" into seconds; falls back to 210 when missing or unparseable.
    private fun parseIsoDuration(durationStr: String?): Int {
        if (durationStr.isNullOrEmpty()) return 210
        // The pattern is not anchored, and every group is optional. "PT4M13S" gives 0*3600 + 4*60
        // + 13 = 253, and a bare "PT" matches with all groups empty, giving 0.
        val regex = "PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?".toRegex()
        val matchResult = regex.find(durationStr) ?: return 210
        val hours = matchResult.groupValues[1].toIntOrNull() ?: 0
        val minutes = matchResult.groupValues[2].toIntOrNull() ?: 0
        val seconds = matchResult.groupValues[3].toIntOrNull() ?: 0
        return hours * 3600 + minutes * 60 + seconds
    }

    private fun TrackEntity.toDomain(): Track {
        return Track(
            id = id,
            title = title,
            artist = artist,
            album = album,
            durationSec = durationSec,
            coverUrl = coverUrl,
            accentColorHex = accentColorHex,
            source = if (videoId != null) {
                // Any entity with a videoId becomes a stream, and its stored format fields are
                // ignored.
                AudioSource.YouTubeStream()
            } else {
                AudioSource.LocalHiRes(
                    format = format,
                    bitDepth = bitDepth,
                    sampleRateHz = sampleRateHz,
                    bitrateKbps = if (isLossless) "2,840 kbps" else "320 kbps",
                    isLossless = isLossless
                )
            },
            videoId = videoId,
            localUri = localUri,
            isFavorite = isFavorite
        )
    }

    private fun Track.toEntity(): TrackEntity {
        val details = when (val s = source) {
            is AudioSource.LocalHiRes -> Quadruple(s.format, s.bitDepth, s.sampleRateHz, s.isLossless)
            is AudioSource.YouTubeStream -> Quadruple("AAC", 16, 48000, false)
        }
        
        return TrackEntity(
            id = id,
            title = title,
            artist = artist,
            album = album,
            durationSec = durationSec,
            coverUrl = coverUrl,
            accentColorHex = accentColorHex,
            isFavorite = isFavorite,
            format = details.a,
            bitDepth = details.b,
            sampleRateHz = details.c,
            isLossless = details.d,
            localUri = localUri,
            videoId = videoId
        )
    }

    /**
     * This holds the four audio fields chosen in toEntity, in the order format, bitDepth,
     * sampleRateHz, isLossless.
     */
    private data class Quadruple<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
}
