/*
 * Runs the real MusicRepositoryImpl from the application against a ContentProvider registered
 * under the MediaStore authority. The scanner therefore reads the test's rows, and the Room
 * database stores them. The first test checks how two rows become tracks and that an empty scan
 * leaves the stored library as it was. The second checks that favourites and play history survive
 * a rescan and keep the order the DAO queries give.
 */
package com.ralvarix.aura.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.ralvarix.aura.AuraApplication
import com.ralvarix.aura.domain.model.AudioSource
import com.ralvarix.aura.domain.model.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 17 to 19 through the repository that AuraApplication builds, over MediaStore rows of the test. */
@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {
    /**
     * Ignores projection, selection and sort and always returns the same eight columns. The rows
     * must follow that column order, and any other column reads as absent in the scanner.
     */
    class MediaStoreRows : ContentProvider() {
        var rows = listOf<Array<Any?>>()
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf("_id", "title", "artist", "album", "duration", "mime_type", "album_id", "bitrate"))
                .apply { rows.forEach { addRow(it) } }
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val repository = (RuntimeEnvironment.getApplication() as AuraApplication).musicRepository
    /**
     * Registered under MediaStore.AUTHORITY, so queries for the external audio URI reach this
     * provider. Blue is 245000 ms of FLAC at 900000 bit/s with album 7; Amber is MP3 with no
     * bitrate.
     */
    private val store = Robolectric.setupContentProvider(MediaStoreRows::class.java, MediaStore.AUTHORITY).apply {
        rows = listOf(arrayOf(1L, "Blue", "Ann", "Sky", 245000L, "audio/flac", 7L, 900000L),
            arrayOf(2L, "Amber", "Bo", "Sun", 180000L, "audio/mpeg", 8L, null))
    }

    private fun ids(tracks: List<Track>) = tracks.map { it.id }

    @Test
    fun refreshStoresTheScannedMusicAndAnEmptyScanKeepsIt() = runBlocking {
        repository.refreshLocalLibrary()

        // Tracks come back ordered by title, so Amber is first.
        val (amber, blue) = repository.getLocalTracks().first()
        // 245000 ms gives 245 s, album id 7 and row id 1 end the two content URIs, and FLAC counts
        // as lossless.
        assertEquals(Track(id = "1", title = "Blue", artist = "Ann", album = "Sky", durationSec = 245,
            coverUrl = "content://media/external/audio/albumart/7", localUri = "content://media/external/audio/media/1",
            source = AudioSource.LocalHiRes("FLAC", 16, 44100, "2,840 kbps", true)), blue)
        assertEquals(AudioSource.LocalHiRes("MP3", 16, 44100, "320 kbps", false), amber.source)
        assertEquals("FLAC • 16-bit • 44 kHz • Lossless", (blue.source as AudioSource.LocalHiRes).badgeText)

        // The provider now returns no rows, yet the stored tracks remain after the refresh.
        store.rows = emptyList()
        repository.refreshLocalLibrary()
        assertEquals(listOf("2", "1"), ids(repository.getLocalTracks().first()))
    }

    @Test
    fun favouritesAndPlayHistorySurviveARescan() = runBlocking {
        repository.refreshLocalLibrary()
        // The second argument is taken as the current state, so passing false makes the track a
        // favourite and passing true later clears it.
        repository.toggleFavorite("1", false)
        repository.recordTrackPlayed("1")
        // Sleeps so the two plays get different millisecond timestamps, which fixes their order.
        Thread.sleep(5)
        repository.recordTrackPlayed("2")
        assertEquals(listOf("1"), ids(repository.getFavoriteTracks().first()))
        assertEquals(listOf("2", "1"), ids(repository.getRecentlyPlayed().first()))

        // The rescan keeps the flag and the times, because insertTracks copies them from the
        // stored rows.
        repository.refreshLocalLibrary()
        assertEquals(true, repository.getFavoriteTracks().first().single().isFavorite)
        assertEquals(listOf("2", "1"), ids(repository.getRecentlyPlayed().first()))

        Thread.sleep(5)
        // Playing track 1 again moves it ahead of track 2.
        repository.recordTrackPlayed("1")
        repository.toggleFavorite("1", true)
        assertEquals(listOf("1", "2"), ids(repository.getRecentlyPlayed().first()))
        assertEquals(emptyList<String>(), ids(repository.getFavoriteTracks().first()))
    }
}
