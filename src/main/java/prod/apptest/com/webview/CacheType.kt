/*
 * Picks whether the web cache answers requests itself or leaves them alone.
 */
package prod.apptest.com.webview

/** FORCE: cached resources are served from disk without asking the server; NORMAL: the WebView's own caching. */
enum class CacheType {
    FORCE,
    NORMAL
}
