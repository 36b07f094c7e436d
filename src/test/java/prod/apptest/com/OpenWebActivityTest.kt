/*
 * Covers OpenWebActivity, which shows the URL passed in its "Url" extra with a floating close
 * button, and the rule by which X5_Activity hands links to it. touch sends raw MotionEvents to the
 * button's view, and margins reads the button's position as left and top margins in a FrameLayout,
 * which is how dragging shows. The last test calls the main screen's client directly with
 * LocalServer.request, to see which URLs it keeps and which it starts OpenWebActivity for.
 */
package prod.apptest.com

import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.LocalServer.Companion.request
import prod.apptest.com.activity.OpenWebActivity
import prod.apptest.com.activity.X5_Activity

@RunWith(RobolectricTestRunner::class)
class OpenWebActivityTest {
    private fun open(): OpenWebActivity {
        // The extra key "Url" is the same one the main screen puts in the intent checked at the
        // end of this file.
        val intent = Intent(AppTestApp.instance, OpenWebActivity::class.java).putExtra("Url", "https://other.example/page")
        return Robolectric.buildActivity(OpenWebActivity::class.java, intent).setup().get()
    }

    private fun touch(activity: OpenWebActivity, action: Int, x: Float, y: Float) {
        val view = activity.floatingWindow.config.view
        // obtain's last argument is the meta state; events go straight to the view with no window
        // hit testing, so x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun margins(activity: OpenWebActivity) =
        (activity.floatingWindow.config.view.layoutParams as FrameLayout.LayoutParams).let { it.leftMargin to it.topMargin }

    @Test
    fun loadsTheUrlWithTheCloseButtonThatDragsAndCloses() {
        val activity = open()
        assertEquals("https://other.example/page", shadowOf(activity.webView).lastLoadedUrl)
        // The button starts 30 px from the left and 190 px below the status bar.
        val top = activity.floatingWindow.statusBarHeight + 190
        assertEquals(30 to top, margins(activity))

        touch(activity, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(activity, MotionEvent.ACTION_MOVE, 60f, 110f)
        touch(activity, MotionEvent.ACTION_UP, 60f, 110f)
        // Dragging from (10,10) to (60,110) moves the button by (50,100): left goes from 30 to 80,
        // and top grows by 100.
        assertEquals(80 to top + 100, margins(activity))
        touch(activity, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(activity, MotionEvent.ACTION_MOVE, -5000f, -5000f)
        // A drag far past the top-left corner clamps at left 0 and a top just below the status
        // bar; with no UP, the drag does not finish the activity.
        assertEquals(0 to activity.floatingWindow.statusBarHeight, margins(activity))
        assertFalse(activity.isFinishing)

        touch(activity, MotionEvent.ACTION_DOWN, 10f, 10f)
        // A press and release only (2,1) apart counts as a tap, which closes the screen.
        touch(activity, MotionEvent.ACTION_UP, 12f, 11f)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationReplacesTheButtonAndTogglesFullscreen() {
        val activity = open()
        val old = activity.floatingWindow.config.view
        // Landscape must replace the button with a new view attached to the decor view and set
        // FLAG_FULLSCREEN; portrait clears the flag again.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })

        val decor = activity.window.decorView as FrameLayout
        // === checks that the new view's parent is the decor view itself, not the content area
        // inside it.
        assertTrue(old.parent == null && activity.floatingWindow.config.view.parent === decor)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
    }

    @Test
    fun mainPageOpensLinksToOtherHostsHere() {
        AppTestApp.merchantUrl = "http://localhost:${LocalServer.freePort()}"
        val main = Robolectric.buildActivity(X5_Activity::class.java).setup().get()
        // Setting currentUrl by hand fixes the host the client compares against, so no page needs
        // to load.
        main.currentUrl = "http://localhost/m/index.html"
        val client = shadowOf(main.webView).webViewClient
        // A link on the same host gives false, so the main WebView navigates to it itself.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("http://localhost/m/other.html")))
        // true means the main WebView does not navigate; the client starts OpenWebActivity with
        // the link instead.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("https://other.example/page")))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(OpenWebActivity::class.java.name, started.component!!.className)
        assertEquals("https://other.example/page", started.getStringExtra("Url"))
    }
}
