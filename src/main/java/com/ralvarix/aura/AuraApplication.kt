package com.ralvarix.aura

import android.app.Application
import androidx.room.Room
import com.ralvarix.aura.data.local.AuraDatabase
import com.ralvarix.aura.data.local.scanner.LocalAudioScanner
import com.ralvarix.aura.data.remote.YouTubeApiService
import com.ralvarix.aura.data.repository.MusicRepositoryImpl
import com.ralvarix.aura.playback.AuraPlayerController
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's start: it creates the one player controller and the one music repository.
 * The YouTube Data API's base URL and key are the system properties aura.youtube.baseUrl and
 * aura.youtube.apiKey, with the real API's URL as default.
 */
class AuraApplication : Application() {

    lateinit var playerController: AuraPlayerController
        private set

    lateinit var musicRepository: MusicRepositoryImpl
        private set

    override fun onCreate() {
        super.onCreate()
        playerController = AuraPlayerController(this)

        val database = Room.databaseBuilder(this, AuraDatabase::class.java, "aura.db").build()
        val youTubeApi = Retrofit.Builder()
            .baseUrl(System.getProperty("aura.youtube.baseUrl", "https://www.googleapis.com/youtube/v3/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(YouTubeApiService::class.java)
        musicRepository = MusicRepositoryImpl(
            database.trackDao(),
            LocalAudioScanner(this),
            youTubeApi,
            System.getProperty("aura.youtube.apiKey", "")
        )
    }
}
