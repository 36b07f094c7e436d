/*
 * Drives X5_Activity, the main screen, against LocalServer instances that act as lines. A test
 * points merchantUrl or the cached pool at servers, starts the activity through Robolectric, and
 * waits on the main looper until a URL is loaded or a dialog shows. Robolectric's WebView loads
 * nothing, so finishPage plays the end of a page load on the activity's client by hand. setUp
 * clears speedTestDone and points backupDomain at a port with nothing on it, so only the lines a
 * test serves can answer; tearDown stops every server the test started.
 */
package prod.apptest.com

import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.view.WindowInsets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import prod.apptest.com.LocalServer.Companion.freePort
import prod.apptest.com.LocalServer.Companion.waitFor
import prod.apptest.com.activity.X5_Activity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val servers = ArrayList<LocalServer>()
    private val app get() = AppTestApp.instance

    @Before
    fun setUp() {
        X5_Activity.speedTestDone = false
        AppTestApp.backupDomain = "http://localhost:${freePort()}"
    }

    @After
    fun tearDown() = servers.forEach { it.stop() }

    /**
     * Every server goes through this list, so tearDown can stop it even when an assertion fails
     * first.
     */
    private fun serve(port: Int = freePort()) = LocalServer(port).also { servers.add(it) }

    private fun start() = Robolectric.buildActivity(X5_Activity::class.java).setup().get()

    /**
     * null until the activity has called loadUrl.
     */
    private fun loaded(activity: X5_Activity) = shadowOf(activity.webView).lastLoadedUrl

    @Suppress("DEPRECATION")
    private fun finishPage(activity: X5_Activity, error: String? = null) {
        val client = shadowOf(activity.webView).webViewClient
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and the test's message becomes the description;
        // the error comes before onPageFinished, in the same order as actAsWebView in AppHost.
        if (error != null) client.onReceivedError(activity.webView, -2, error, loaded(activity))
        client.onPageFinished(activity.webView, loaded(activity))
    }

    @Test
    fun fastestAnsweringLineIsLoadedWithItsParameters() {
        val line = serve()
        AppTestApp.merchantUrl = line.url
        val activity = start()
        waitFor { loaded(activity) != null }

        // The path /m/index.html and the affiliateCode and tid parameters are added by the
        // activity; aff01 is the manifest value that AppStartTest checks.
        assertEquals("${line.url}/m/index.html?affiliateCode=aff01&tid=t01", loaded(activity))
        // The winning line's base URL, without path or query, is what gets saved as the last URL.
        assertEquals(line.url, app.getLastUrl())
        finishPage(activity)
        // The toast and the hidden loading dialog come only after onPageFinished, not at loadUrl.
        assertEquals("Fastest line found", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.loadingDialog.isShowing)
    }

    @Test
    fun noLineShowsRetryDialogAndRetryLoadsTheLineOnceUp() {
        // The port is reserved but nothing is served on it, so every probe fails until serve(port)
        // below.
        val port = freePort()
        AppTestApp.merchantUrl = "http://localhost:$port"
        val activity = start()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("No line available", shadowOf(dialog).title)
        // The message must end in a parenthesised code shaped as digits, four characters and four
        // characters, such as "(12-ab3x-9kq1)".
        assertTrue(shadowOf(dialog).message.toString().matches(Regex(".+ \\(\\d+-.{4}-.{4}\\)")))
        assertNull(loaded(activity))

        serve(port)
        // Retry probes again; with a server now on the port, the same line is found and loaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { loaded(activity) != null }
        assertEquals("http://localhost:$port/m/index.html?affiliateCode=aff01&tid=t01", loaded(activity))
        // After a retry, the loading dialog stays up until the page finishes.
        assertTrue(activity.loadingDialog.isShowing)
    }

    @Test
    fun pageErrorHidesThePageAndShowsRetryDialog() {
        AppTestApp.merchantUrl = serve().url
        val activity = start()
        waitFor { loaded(activity) != null }
        finishPage(activity, "net::ERR_FAILED")
        // Idling once more lets whatever the error callback posted run before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        // A failed page must not count as the speed test being done.
        assertFalse(X5_Activity.speedTestDone)
    }

    @Test
    fun linesComeFromTheCachedPoolAndSingleLineProbesMerchantUrlAlone() {
        val pooled = serve()
        // merchantUrl points at an unused port, so only the pooled server can answer.
        AppTestApp.merchantUrl = "http://localhost:${freePort()}"
        app.saveDomainRoutes(listOf(pooled.url))
        val activity = start()
        waitFor { loaded(activity) != null }
        // Only the start is compared, because the path and parameters follow the pooled base URL.
        assertTrue(loaded(activity)!!.startsWith(pooled.url))

        // The test expects that with singleLine set only merchantUrl is probed, so neither the
        // answering backupDomain nor the pool saves it from the retry dialog.
        AppTestApp.singleLine = true
        AppTestApp.backupDomain = serve().url
        start()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The toast shown while probing is still the latest one once the dialog appears.
        assertEquals("Testing the lines…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun targetUrlKeepsExistingParametersInPlace() {
        // gaid g1 is appended after affiliateCode and tid.
        assertEquals("http://h/m/index.html?affiliateCode=aff01&tid=t01&gaid=g1", X5_Activity.buildTargetUrl("http://h", "g1"))
        AppTestApp.stripMobilePrefix = true
        // With stripMobilePrefix, no /m/index.html is added; the existing tid keeps its place but
        // takes the value t01, x=1 stays, and the missing affiliateCode is appended. A gaid of "0"
        // adds no parameter.
        assertEquals("http://h/p?tid=t01&x=1&affiliateCode=aff01", X5_Activity.buildTargetUrl("http://h/p?tid=old&x=1", "0"))
    }

    @Test
    fun lastUrlYoungerThanADayLoadsAtOnce() {
        AppTestApp.merchantUrl = "http://localhost:${freePort()}"
        app.saveLastUrl("http://saved.example", true)
        // A URL saved just now is loaded during setup, before any probe, so no wait is needed.
        assertEquals("http://saved.example/m/index.html?affiliateCode=aff01&tid=t01", loaded(start()))

        // Backdating the save by 25 × 3600 × 1000 = 90,000,000 ms makes it older than a day, so
        // start must not load it at once.
        app.prefs!!.edit().putLong(AppTestApp.lastUrlTimeKey, System.currentTimeMillis() - 25 * 3600 * 1000L).apply()
        assertNull(loaded(start()))
    }

    @Test
    fun landscapeHidesTheSystemBarsAndPortraitShowsThem() {
        AppTestApp.merchantUrl = "http://localhost:${freePort()}"
        val activity = start()
        val bars = WindowInsets.Type.statusBars()
        // Passes a copy of the current configuration with only the orientation changed, then
        // reports whether the status bars are visible in the decor view's insets.
        fun rotate(orientation: Int): Boolean {
            activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { this.orientation = orientation })
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return activity.window.decorView.rootWindowInsets.isVisible(bars)
        }

        // Landscape comes first, so the portrait check shows the bars coming back rather than
        // never having left.
        assertFalse(rotate(Configuration.ORIENTATION_LANDSCAPE))
        assertTrue(rotate(Configuration.ORIENTATION_PORTRAIT))
    }
}
