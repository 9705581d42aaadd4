/*
 * One search result, pairing its nested id object with its snippet, and either can be null.
 */
package com.ralvarix.aura.data.remote.dto

import com.google.gson.annotations.SerializedName

data class YouTubeSearchItem(
    @SerializedName("id")
    val id: YouTubeIdInfo?,
    @SerializedName("snippet")
    val snippet: YouTubeSnippet?
)
