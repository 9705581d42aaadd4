/*
 * Gson mapping for a video's "duration" string, which is null when that key is missing.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeContentDetails(
    @SerializedName("duration")
    val duration: String?
)
