/*
 * A single thumbnail entry that holds only its "url" string, which may be null.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeThumbnail(
    @SerializedName("url")
    val url: String?
)
