/*
 * Top-level search response, whose "items" list is null when the JSON omits it.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeSearchResponse(
    @SerializedName("items")
    val items: List<YouTubeSearchItem>?
)
