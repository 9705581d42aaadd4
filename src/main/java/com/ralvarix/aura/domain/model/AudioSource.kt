package com.ralvarix.aura.domain.model

/**
 * Represents the sealed audio quality source type.
 * Strict separation of format profiles.
 */
sealed class AudioSource {
    abstract val formatName: String
    abstract val isLossless: Boolean

    /**
     * 16-bit / 24-bit lossless audio (FLAC, WAV).
     * Contains original Hi-Res parameters including bit-depth and sample rate.
     */
    data class LocalHiRes(
        val format: String, // FLAC, WAV, AIFF
        val bitDepth: Int,
        val sampleRateHz: Int, // 44100, 48000, 96000, 192000
        val bitrateKbps: String, // e.g. "2304 kbps" or "Variable"
        override val isLossless: Boolean = true,
        val replayGainDb: Float = -6.5f
    ) : AudioSource() {
        override val formatName: String = format

        /**
         * Rounds to whole kilohertz, so 44100 shows as "44 kHz" and 96000 as "96 kHz". The decimal
         * formatting follows the default locale.
         */
        val sampleRateKhz: String
            get() = "%.0f kHz".format(sampleRateHz / 1000f)

        /**
         * For FLAC at 24-bit and 96000 Hz this reads "FLAC • 24-bit • 96 kHz • Lossless".
         */
        val badgeText: String
            get() = "$formatName • $bitDepth-bit • $sampleRateKhz • Lossless"
    }

    /**
     * Compressed YouTube stream (AAC or Opus).
     * Not lossless by default.
     */
    data class YouTubeStream(
        val codec: String = "Opus / AAC",
        val bitrate: String = "256 kbps",
        override val isLossless: Boolean = false
    ) : AudioSource() {
        /**
         * Always "YouTube", whatever codec or bitrate the stream carries.
         */
        override val formatName: String = "YouTube"

        val badgeText: String = "YouTube Stream • $bitrate $codec"
    }
}
