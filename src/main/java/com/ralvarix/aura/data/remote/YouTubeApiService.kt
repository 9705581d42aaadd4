/*
 * Retrofit declarations of three GET calls against the base URL set on the Retrofit builder, each
 * taking the API key as a query parameter. Search asks only for snippets, so durations come from a
 * second videos call that asks for contentDetails.
 */
package com.ralvarix.aura.data.remote

import com.ralvarix.aura.data.remote.dto.YouTubeSearchResponse
import com.ralvarix.aura.data.remote.dto.YouTubeVideoDetailsResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The YouTube Data API v3 calls of the repository. Category 10 is Music.
 */
interface YouTubeApiService {

    /**
     * The defaults keep results to videos of the Music category with snippet data, so callers pass
     * only the query and the key.
     */
    @GET("search")
    suspend fun searchMusic(
        @Query("q") query: String,
        @Query("key") apiKey: String,
        @Query("part") part: String = "snippet",
        @Query("type") type: String = "video",
        @Query("videoCategoryId") categoryId: String = "10"
    ): YouTubeSearchResponse

    /**
     * videoIds is a comma-joined list of ids.
     */
    @GET("videos")
    suspend fun getVideoDetails(
        @Query("id") videoIds: String,
        @Query("key") apiKey: String,
        @Query("part") part: String = "snippet,contentDetails"
    ): YouTubeVideoDetailsResponse

    /**
     * Uses the same videos endpoint as getVideoDetails, but selects the most-popular chart instead
     * of listing ids.
     */
    @GET("videos")
    suspend fun getPopularMusic(
        @Query("key") apiKey: String,
        @Query("part") part: String = "snippet,contentDetails",
        @Query("chart") chart: String = "mostPopular",
        @Query("videoCategoryId") categoryId: String = "10"
    ): YouTubeVideoDetailsResponse
}
