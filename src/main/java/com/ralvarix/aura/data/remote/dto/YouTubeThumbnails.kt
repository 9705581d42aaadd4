/*
 * Three thumbnail sizes read from "high", "medium" and "default", and each one can independently
 * be null.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeThumbnails(
    @SerializedName("high")
    val high: YouTubeThumbnail?,
    @SerializedName("medium")
    val medium: YouTubeThumbnail?,
    @SerializedName("default")
    val default: YouTubeThumbnail?
)
