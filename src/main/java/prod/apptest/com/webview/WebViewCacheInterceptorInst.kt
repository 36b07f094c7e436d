/*
 * Keeps one interceptor for the whole process behind getInstance. Until init runs,
 * interceptRequest returns null and every request goes to the network.
 */
package prod.apptest.com.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/** The app's one web cache, set up at start. */
class WebViewCacheInterceptorInst private constructor() {
    private var interceptor: WebViewCacheInterceptor? = null

    /**
     * A second init replaces the interceptor, and later requests use the new settings.
     */
    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = WebViewCacheInterceptor(builder)
    }

    /** The cached response for [request], or null to let the WebView fetch it. */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = interceptor?.interceptRequest(request)

    companion object {
        private val instance = WebViewCacheInterceptorInst()

        @JvmStatic
        fun getInstance() = instance
    }
}
