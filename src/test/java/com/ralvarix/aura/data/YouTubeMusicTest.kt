/*
 * Points the application's YouTube client at a local MockWebServer, through the system properties
 * read in AuraApplication.onCreate. It then checks the tracks the repository builds from canned
 * JSON. One server is shared by all tests and serves responses in the order they are enqueued.
 * Each test therefore takes every request it caused, leaving the recorded-request queue empty for
 * the next test.
 */
package com.ralvarix.aura.data

import com.ralvarix.aura.AuraApplication
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 20 and 21 through the repository that AuraApplication builds, pointed at a server of the test. */
@RunWith(RobolectricTestRunner::class)
class YouTubeMusicTest {
    companion object {
        private val server = MockWebServer()

        /**
         * Runs once before any application is created, which matters because the base URL and key
         * are read only when onCreate builds the Retrofit client.
         */
        @BeforeClass @JvmStatic
        fun pointTheAppAtTheServer() {
            server.start()
            System.setProperty("aura.youtube.baseUrl", server.url("/youtube/v3/").toString())
            System.setProperty("aura.youtube.apiKey", "test-key")
        }
    }

    /**
     * A getter, so each access reads the application of the running test.
     */
    private val repository get() = (RuntimeEnvironment.getApplication() as AuraApplication).musicRepository

    /**
     * Builds a snippet JSON member; thumbs is the inside of the thumbnails object and may be
     * empty.
     */
    private fun snippet(title: String, thumbs: String) =
        """"snippet":{"title":"$title","channelTitle":"$title Channel","thumbnails":{$thumbs}}"""

    @Test
    fun searchKeepsSearchOrderWithDurationsFromTheVideosCall() = runBlocking<Unit> {
        // The middle item has no videoId and is expected to be dropped; a1 has high and medium
        // thumbnails, b2 only medium.
        server.enqueue(MockResponse().setBody("""{"items":[
            {"id":{"videoId":"a1"},${snippet("Alpha", """"high":{"url":"h-a1"},"medium":{"url":"m-a1"}""")}},
            {"id":{},${snippet("No id", "")}},
            {"id":{"videoId":"b2"},${snippet("Beta", """"medium":{"url":"m-b2"}""")}}]}"""))
        // Only a1 comes back from the videos call; PT1H2M3S is 3600 + 120 + 3 = 3723 s.
        server.enqueue(MockResponse().setBody("""{"items":[{"id":"a1","contentDetails":{"duration":"PT1H2M3S"}}]}"""))

        val tracks = repository.searchYouTubeMusic("alpha beta")

        assertEquals(listOf("yt-a1", "yt-b2"), tracks.map { it.id })
        assertEquals(listOf("Alpha" to "Alpha Channel", "Beta" to "Beta Channel"), tracks.map { it.title to it.artist })
        // The high thumbnail wins when present, otherwise medium is used.
        assertEquals(listOf("h-a1", "m-b2"), tracks.map { it.coverUrl })
        // b2 is missing from the details, so it falls back to 210 s.
        assertEquals(listOf(3723, 210), tracks.map { it.durationSec })
        // The first request is the search; the second is the details call, with the kept ids
        // joined by commas.
        val search = server.takeRequest().requestUrl!!
        assertEquals("/youtube/v3/search", search.encodedPath())
        assertEquals("alpha beta", search.queryParameter("q"))
        assertEquals("test-key", search.queryParameter("key"))
        assertEquals("a1,b2", server.takeRequest().requestUrl!!.queryParameter("id"))
    }

    @Test
    fun popularReadsTheChartWithItsDurations() = runBlocking<Unit> {
        // PT4M is 240 s. p2's duration is not an ISO 8601 duration and p3 has no contentDetails,
        // so both fall back to 210 s.
        server.enqueue(MockResponse().setBody("""{"items":[
            {"id":"p1",${snippet("One", """"high":{"url":"h-p1"}""")},"contentDetails":{"duration":"PT4M"}},
            {"id":"p2",${snippet("Two", "")},"contentDetails":{"duration":"four minutes"}},
            {"id":"p3",${snippet("Three", "")}}]}"""))

        val tracks = repository.getPopularYouTubeMusic()

        assertEquals(listOf("yt-p1", "yt-p2", "yt-p3"), tracks.map { it.id })
        assertEquals(listOf(240, 210, 210), tracks.map { it.durationSec })
        // With no thumbnails the cover is empty.
        assertEquals(listOf("h-p1", "", ""), tracks.map { it.coverUrl })
        assertEquals("mostPopular", server.takeRequest().requestUrl!!.queryParameter("chart"))
    }

    @Test
    fun aServerErrorGivesNoTracks() = runBlocking<Unit> {
        // A 403 answers the search and a 500 answers the chart; both calls return empty lists
        // instead of throwing.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":{"code":403}}"""))
        server.enqueue(MockResponse().setResponseCode(500))

        assertTrue(repository.searchYouTubeMusic("anything").isEmpty())
        assertTrue(repository.getPopularYouTubeMusic().isEmpty())
        // Drains both recorded requests, so the shared server starts the next test clean.
        server.takeRequest()
        server.takeRequest()
    }
}
