/*
 * Turns the rows MediaStore lists as music into domain Tracks with a LocalHiRes source, working on
 * the IO dispatcher. scanDeviceAudio walks the cursor once and reads each column through the text
 * and number helpers, which give null for a missing or null column. It maps the MIME type through
 * formatOf to the format name, and that name also decides losslessness. The content URIs built
 * here, one for the audio item and one for its album art, become the track's localUri and
 * coverUrl.
 */
package com.ralvarix.aura.data.local.scanner

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import com.ralvarix.aura.domain.model.AudioSource
import com.ralvarix.aura.domain.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device's music from MediaStore into Tracks. The store gives the bitrate (API 30) but no
 * bit depth or sample rate, so those are taken as CD quality: 16-bit, 44.1 kHz.
 */
class LocalAudioScanner(private val context: Context) {

    /**
     * Returns tracks in title order; a provider that returns no cursor gives an empty list rather
     * than an error.
     */
    suspend fun scanDeviceAudio(): List<Track> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // All columns are asked for, so those that an older release lacks are just absent.
        val cursor = context.contentResolver.query(
            collection, null, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        ) ?: return@withContext emptyList()
        // use closes the cursor on every exit, including the exception thrown when the _ID column
        // is absent.
        cursor.use {
            val tracks = mutableListOf<Track>()
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                val format = formatOf(it.text(MediaStore.Audio.Media.MIME_TYPE) ?: "")
                // MediaStore gives bits per second, so 320000 becomes "320 kbps" by integer
                // division; unknown or 0 becomes "Variable".
                val bitrate = it.number(MediaStore.Audio.Media.BITRATE)
                tracks.add(
                    Track(
                        id = id.toString(),
                        title = it.text(MediaStore.Audio.Media.TITLE) ?: "",
                        artist = it.text(MediaStore.Audio.Media.ARTIST) ?: "",
                        album = it.text(MediaStore.Audio.Media.ALBUM) ?: "",
                        durationSec = ((it.number(MediaStore.Audio.Media.DURATION) ?: 0L) / 1000).toInt(),
                        coverUrl = ContentUris.withAppendedId(ALBUM_ART_URI, it.number(MediaStore.Audio.Media.ALBUM_ID) ?: 0L).toString(),
                        source = AudioSource.LocalHiRes(
                            format = format,
                            bitDepth = 16,
                            sampleRateHz = 44100,
                            bitrateKbps = if (bitrate != null) "${bitrate / 1000} kbps" else "Variable",
                            isLossless = format in LOSSLESS_FORMATS
                        ),
                        localUri = ContentUris.withAppendedId(collection, id).toString()
                    )
                )
            }
            tracks
        }
    }

    /**
     * getColumnIndex gives -1 for an absent column, which reads as null just like a NULL value.
     */
    private fun Cursor.text(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

    // A missing column, null or 0 reads as unknown.
    private fun Cursor.number(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getLong(it) }?.takeIf { it > 0 }

    /**
     * Takes the subtype after the slash and drops an x- prefix, so audio/x-flac gives FLAC and
     * audio/mp4 gives AAC. Other subtypes are upper-cased as they are: audio/ogg gives OGG and
     * audio/alac gives ALAC. An empty MIME type gives an empty format.
     */
    private fun formatOf(mimeType: String): String = when (val subtype = mimeType.substringAfter('/').lowercase().removePrefix("x-")) {
        "flac" -> "FLAC"
        "wav", "wave" -> "WAV"
        "aiff" -> "AIFF"
        "mpeg" -> "MP3"
        "mp4", "m4a", "aac" -> "AAC"
        else -> subtype.uppercase()
    }

    private companion object {
        val ALBUM_ART_URI: Uri = Uri.parse("content://media/external/audio/albumart")
        /**
         * Compared against formatOf's output; ALAC can reach it only through the fallback branch
         * of formatOf.
         */
        val LOSSLESS_FORMATS = setOf("FLAC", "WAV", "AIFF", "ALAC")
    }
}
