/*
 * Descriptive fields used by both search items and video detail items, with each field null when
 * its JSON key is missing.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeSnippet(
    @SerializedName("title")
    val title: String?,
    @SerializedName("channelTitle")
    val channelTitle: String?,
    @SerializedName("publishedAt")
    val publishedAt: String?,
    @SerializedName("thumbnails")
    val thumbnails: YouTubeThumbnails?
)
