/*
 * Gson mapping of the "videoId" inside a search item's "id" object, which is null if absent.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeIdInfo(
    @SerializedName("videoId")
    val videoId: String?
)
