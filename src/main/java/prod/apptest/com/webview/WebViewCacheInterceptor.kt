/*
 * Answers WebView resource requests from a folder on disk. interceptRequest lets through only
 * FORCE-mode GETs to http(s) URLs with a kept extension. It names the file after the URL's SHA-1
 * and, on a miss, calls fetch. fetch downloads into a side file, renames it into place and has
 * trim shrink the folder. Every setting is read from the Builder once, in the constructor, so
 * later changes to that Builder don't reach an existing interceptor.
 */
package prod.apptest.com.webview

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import prod.apptest.com.webview.config.CacheExtensionConfig

/**
 * A disk cache for a WebView's resources: a GET whose extension the config keeps is fetched once
 * over HTTP and answered from the cache folder after; anything else is left to the WebView.
 */
class WebViewCacheInterceptor(builder: Builder) {
    private val cacheDir = builder.cacheDir
    private val maxCacheBytes = builder.maxCacheBytes
    /**
     * HttpURLConnection counts milliseconds, so the builder's seconds are multiplied by 1000: the
     * default 20 becomes 20000.
     */
    private val connectTimeoutMs = (builder.connectTimeoutSeconds * 1000).toInt()
    private val readTimeoutMs = (builder.readTimeoutSeconds * 1000).toInt()
    private val extensionConfig = builder.extensionConfig
    private val cacheType = builder.type
    private val debug = builder.debugEnabled

    /** The cached response for [request], or null to let the WebView fetch it. */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // startsWith("http") admits both http and https. Another scheme, a non-GET method, NORMAL
        // mode or an extension outside the config returns null, so the WebView loads the resource
        // itself.
        if (cacheType != CacheType.FORCE || request.method != "GET" || !url.startsWith("http") || !extensionConfig.isCacheable(url)) {
            return null
        }
        // The whole URL string is hashed, query included, and the name is its 40 hex digits, so
        // URLs that differ only in their query get different files.
        val file = File(cacheDir, MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
        // An existing file is served with no check of its age. When the download fails, null sends
        // the request back to the WebView.
        if (!file.exists() && !fetch(url, request.requestHeaders.orEmpty(), file)) {
            return null
        }
        if (debug) Log.d(TAG, "from cache: $url")
        // The MIME type is guessed from the URL's extension; an unknown extension gives null, and
        // no encoding is passed.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
        return WebResourceResponse(mimeType, null, FileInputStream(file))
    }

    /**
     * Sends the page's own request headers. It returns true only if the file still exists after
     * trim, so a non-200 status, an IOException, a failed rename or trim deleting the new file all
     * give false.
     */
    private fun fetch(url: String, headers: Map<String, String>, file: File): Boolean {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            try {
                // Only a 200 is stored; any other status, a 304 included, leaves nothing on disk.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
                cacheDir.mkdirs()
                // Writing to a .part file and renaming it afterwards means a half-written download
                // never carries the final name that interceptRequest checks with exists().
                val part = File(cacheDir, file.name + ".part")
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } finally {
                connection.disconnect()
            }
            // The new file is placed last in trim's order, so it is deleted only when everything
            // older is gone and the total is still over the limit.
            trim(file)
            return file.exists()
        } catch (e: IOException) {
            if (debug) Log.d(TAG, "not cached: $url", e)
            return false
        }
    }

    /** Deletes the oldest files, [newest] last, until the folder fits its size. */
    private fun trim(newest: File) {
        // listFiles gives null when the folder can't be read, and trim then does nothing. Leftover
        // .part files are counted and can be deleted like any other file. Example with a 100 MB
        // limit: files of 60 MB and 30 MB plus a new 20 MB one total 110 MB, so the 60 MB file
        // goes and the loop stops at 50 MB.
        val files = (cacheDir.listFiles() ?: return).filter { it != newest }.sortedBy { it.lastModified() } + newest
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxCacheBytes) break
            total -= file.length()
            file.delete()
        }
    }

    class Builder(context: Context) {
        var cacheDir = File(context.cacheDir, "web_view_cache")
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        var maxCacheBytes = 100L * 1024 * 1024
        var connectTimeoutSeconds = 20L
        var readTimeoutSeconds = 20L
        var extensionConfig = CacheExtensionConfig()
        var type = CacheType.FORCE
        var debugEnabled = false

        fun setCachePath(path: File) = apply { cacheDir = path }

        fun setCacheSize(bytes: Long) = apply { maxCacheBytes = bytes }

        fun setConnectTimeoutSecond(seconds: Long) = apply { connectTimeoutSeconds = seconds }

        fun setReadTimeoutSecond(seconds: Long) = apply { readTimeoutSeconds = seconds }

        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { extensionConfig = config }

        fun setCacheType(type: CacheType) = apply { this.type = type }

        fun setDebug(enabled: Boolean) = apply { debugEnabled = enabled }
    }

    companion object {
        private const val TAG = "WebViewCache"
    }
}
