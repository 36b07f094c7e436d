/*
 * Gives each screen a WebView built in code and placed in the layout's container, with an optional
 * thin progress bar and an optional edge swipe that closes the screen. A loading dialog is shown
 * in onCreate and cancelled by onNetworkResult. Subclasses supply layoutId and containerId and
 * override the flags to choose features. PageClient links the page to the activity: errors set
 * hasError and errorMessage, a finished page reports !hasError, GET requests go to the shared web
 * cache, and links to another host open in OpenWebActivity.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import prod.apptest.com.activity.OpenWebActivity
import prod.apptest.com.webview.WebViewCacheInterceptorInst

/**
 * The base of both screens: a WebView in the layout's container, the loading dialog, and the
 * page state that [loadPage] loads.
 */
abstract class BaseActivity : Activity() {

    abstract val layoutId: Int

    abstract val containerId: Int

    open val isAdEnabled: Boolean get() = false
    open val shouldShowToolbar: Boolean get() = false
    open val shouldShowBackButton: Boolean get() = false
    open val isTestMode: Boolean get() = false
    open val shouldShowProgress: Boolean get() = false
    open val shouldShowTitle: Boolean get() = false
    open val shouldFinishOnBack: Boolean get() = false
    open val isHardwareAccelerated: Boolean get() = false
    open val isTitleBarHidden: Boolean get() = false
    open val isRefreshable: Boolean get() = false
    open val isBackPressEnabled: Boolean get() = false
    open val isTransparentStatusBar: Boolean get() = false
    open val isSwipeBackEnabled: Boolean get() = false

    @JvmField var hasError = false
    @JvmField var errorMessage: String? = null
    @JvmField var currentUrl: String? = null

    lateinit var webView: WebView
    lateinit var loadingDialog: LoadingDialog
    val handler = Handler(Looper.getMainLooper())
    private var progressBar: ProgressBar? = null
    private var swipeStartX = -1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isHardwareAccelerated) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        if (isTransparentStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }
        // actionBar is null under themes without one, and these calls then do nothing.
        if (shouldShowToolbar) actionBar?.show() else actionBar?.hide()
        actionBar?.setDisplayHomeAsUpEnabled(shouldShowBackButton)
        setContentView(layoutId)
        // setWebContentsDebuggingEnabled is static, so after one test-mode screen runs, every
        // WebView in the process can be inspected.
        if (isTestMode) WebView.setWebContentsDebuggingEnabled(true)

        // The layout must contain containerId, or !! throws a NullPointerException here.
        val container = findViewById<ViewGroup>(containerId)!!
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A null or empty user agent makes the WebView use its default.
        webView.settings.userAgentString = AppUtils.userAgent
        webView.webViewClient = PageClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                if (shouldShowTitle) this@BaseActivity.title = title
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar?.progress = newProgress
                // The bar hides at 100 and shows again with the first progress report of the next
                // load.
                progressBar?.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        // closeOnEdgeSwipe always returns false, so the WebView still receives every touch and
        // scrolls as usual.
        if (isSwipeBackEnabled) webView.setOnTouchListener { _, event -> closeOnEdgeSwipe(event) }
        container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (shouldShowProgress) {
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
            // Added after the WebView, so it draws on top of it: 8 pixels high at the top of the
            // container.
            container.addView(progressBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8, Gravity.TOP))
        }

        loadingDialog = LoadingDialog(this)
        loadingDialog.show()
    }

    /** Loads [currentUrl] and brings the page back into view. */
    fun loadPage() {
        webView.visibility = View.VISIBLE
        // With currentUrl null, this only makes the WebView visible again.
        currentUrl?.let { webView.loadUrl(it) }
    }

    /** Lays the page out again, after a rotation. */
    fun refreshLayout() {
        findViewById<View>(containerId)?.requestLayout()
    }

    /** Called when a page has finished, with false when it failed. */
    open fun onNetworkResult(loadResult: Boolean) {
        // The dialog is cancelled for success and failure alike. An override that skips super
        // leaves the dialog showing.
        loadingDialog.cancel()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView's history first. At the start of the history, the screen closes
        // only when shouldFinishOnBack is set; otherwise back does nothing.
        if (webView.canGoBack()) {
            webView.goBack()
        } else if (shouldFinishOnBack) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow behaves like the back key.
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }

    /** A swipe on the page from its left edge over a third of its width closes the screen. */
    private fun closeOnEdgeSwipe(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A swipe counts only if it starts within 24 dp of the left edge, which is 72 px at
            // density 3. A touch anywhere else stores -1, so the UP that follows is ignored.
            MotionEvent.ACTION_DOWN -> swipeStartX = if (event.x < 24 * resources.displayMetrics.density) event.x else -1f
            // The finger must move right by more than a third of the WebView's width, in integer
            // division: on a 1080 px view, more than 360 px.
            MotionEvent.ACTION_UP -> if (swipeStartX >= 0 && event.x - swipeStartX > webView.width / 3) finish()
        }
        return false
    }

    inner class PageClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // WebViewClient's newer error callback reaches this legacy one only for main-frame
            // errors, so failed subresources don't set the flag.
            hasError = true
            errorMessage = description
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Runs after failed loads too, so success is told apart only by hasError.
            onNetworkResult(!hasError)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            if (request.method == "GET") WebViewCacheInterceptorInst.getInstance().interceptRequest(request) else null

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Links on currentUrl's host stay in this WebView; other hosts open in OpenWebActivity
            // with the URL under the "Url" extra. With currentUrl null the host is null, so only a
            // URL with no host stays.
            val host = Uri.parse(currentUrl ?: "").host
            if (request.url.host == host) return false
            startActivity(Intent(this@BaseActivity, OpenWebActivity::class.java).putExtra("Url", request.url.toString()))
            // Returning true stops this WebView from loading the link itself.
            return true
        }
    }
}
