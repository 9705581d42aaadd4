package com.ralvarix.aura.domain.model

/**
 * Ralvarix telemetry describing the raw audio stream parameters
 * and the client hardware output pipeline setup.
 */
data class AudioQualityTelemetry(
    val sourceCodec: String,
    val sourceBitDepth: Int,
    val sourceSampleRateHz: Int,
    val sourceBitrate: String,
    val isLossless: Boolean,
    val outputDeviceName: String = "Internal DAC / System Audio",
    val outputSampleRateHz: Int = 96000,
    val outputBitDepth: Int = 24,
    val isBitPerfect: Boolean = true,
    val isUsbDacActive: Boolean = false
)
