/*
 * Video detail entry whose "id" is a plain string, unlike the nested YouTubeIdInfo in search
 * items, alongside its snippet and content details.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeVideoDetailItem(
    @SerializedName("id")
    val id: String?,
    @SerializedName("snippet")
    val snippet: YouTubeSnippet?,
    @SerializedName("contentDetails")
    val contentDetails: YouTubeContentDetails?
)
