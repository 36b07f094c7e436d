/*
 * Each test starts one LocalServer per line or resource host it needs. The constructor binds and
 * starts the server at once, so url is usable right after creation, and stop must be called to
 * free the port. The companion supplies a hand-built WebResourceRequest for calling a
 * WebViewClient directly, a free-port finder, and a wait that drives the main looper instead of
 * relying on real timing.
 */
package prod.apptest.com

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

/** A server on localhost that answers every path with [body] and counts the hits per path. */
class LocalServer(val port: Int = freePort(), private val body: ByteArray = "<html></html>".toByteArray()) {
    /**
     * Keyed by path only, so /a.js?x=1 and /a.js count together; a concurrent map, because the
     * handler runs on the server's thread while tests read the counts.
     */
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange ->
            hits.getOrPut(exchange.requestURI.path) { AtomicInteger() }.incrementAndGet()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
            exchange.close()
        }
        // The server is started inside the property initializer, so url is declared after a server
        // that is already accepting requests.
        start()
    }
    val url = "http://localhost:$port"

    fun stop() = server.stop(0)

    companion object {
        /** A GET of [url], as a WebView asks its client. */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        // Binding port 0 lets the system pick an unused port; the socket is closed before the
        // number is returned. The port is free only at the time of the call, and tests also use it
        // as an address where nothing listens.
        fun freePort() = ServerSocket(0).use { it.localPort }

        /** Runs the main looper until [done] holds, for at most ten seconds. */
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline) {
                // Idling the main looper on each pass lets posted app work run; the 20 ms sleep
                // gives server and worker threads time to act.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
            // After 10,000 ms without done returning true, the test fails with a plain
            // AssertionError.
            throw AssertionError("timed out")
        }
    }
}
