/*
 * Top-level video details response, whose "items" list Gson leaves null if the key is absent.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeVideoDetailsResponse(
    @SerializedName("items")
    val items: List<YouTubeVideoDetailItem>?
)
