/*
 * Checks the WebView resource cache in two ways. Through X5_Activity's client,
 * shouldInterceptRequest serves .js and .json from cache after the first fetch and leaves HTML to
 * the WebView. A WebViewCacheInterceptor built directly with a tiny size limit shows eviction.
 * LocalServer's per-path hit counts show how often the network was really used.
 */
package prod.apptest.com

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.LocalServer.Companion.request
import prod.apptest.com.activity.X5_Activity
import prod.apptest.com.webview.WebViewCacheInterceptor

@RunWith(RobolectricTestRunner::class)
class WebCacheTest {
    @Test
    fun cacheableResourcesAreFetchedOnceAndHtmlNever() {
        // merchantUrl points at a port with nothing on it, so the screen's own probing reaches no
        // server.
        AppTestApp.merchantUrl = "http://localhost:${LocalServer.freePort()}"
        val activity = Robolectric.buildActivity(X5_Activity::class.java).setup().get()
        val client = shadowOf(activity.webView).webViewClient
        val server = LocalServer(body = "var a = 1;".toByteArray())
        try {
            for (path in listOf("/app.js", "/data.json")) {
                repeat(2) {
                    // Both requests must return a response with the full body; !! fails the test
                    // on null.
                    val response = client.shouldInterceptRequest(activity.webView, request(server.url + path))!!
                    assertEquals("var a = 1;", response.data.readBytes().decodeToString())
                }
                // One hit for two requests: the second was answered from the cache.
                assertEquals(1, server.hits[path]!!.get())
            }
            // null hands the page back to the WebView, and the server is not asked at all, as the
            // next line checks.
            assertNull(client.shouldInterceptRequest(activity.webView, request(server.url + "/m/index.html")))
            assertNull(server.hits["/m/index.html"])
        } finally {
            server.stop()
        }
    }

    @Test
    fun cacheKeepsWithinItsSize() {
        val server = LocalServer(body = "var a = 1;".toByteArray())
        // Each body "var a = 1;" is 10 bytes, so one fits in 15 but two (20) do not, and storing
        // b.js must push out a.js.
        val builder = WebViewCacheInterceptor.Builder(AppTestApp.instance).setCacheSize(15)
        val cache = WebViewCacheInterceptor(builder)
        try {
            // Order a, b, a: each response's stream is closed unread, and if b.js evicted a.js,
            // the third request has to fetch again.
            for (path in listOf("/a.js", "/b.js", "/a.js")) cache.interceptRequest(request(server.url + path))!!.data.close()
            // Two fetches of a.js show that b.js pushed it out.
            assertEquals(2, server.hits["/a.js"]!!.get())
            // Only one 10-byte entry fits within 15 bytes, so one file remains.
            assertEquals(1, builder.cacheDir.listFiles()!!.size)
        } finally {
            server.stop()
        }
    }
}
