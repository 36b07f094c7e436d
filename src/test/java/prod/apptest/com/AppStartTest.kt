/*
 * Checks what the Application does in onCreate: the values it reads from manifest metadata, the
 * user agent and toast setup, the reset of the cached route pool and last URL when the stored
 * VERSION differs, and the gate on SNOW_BALL_APP_ID. Two tests call onCreate again by hand after
 * changing preferences or metadata, so each second call runs against the changed state.
 */
package prod.apptest.com

import android.os.Build
import android.view.Gravity
import android.widget.TextView
import com.hjq.toast.ToastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.AppUtils
import unnamed.AthenaSdk
import unnamed.AthenaState
import unnamed.DeviceIdHelper
import unnamed.HostConfig

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter rather than a stored value, so the instance is read on each access instead of being
     * captured when the test object is built.
     */
    private val app get() = AppTestApp.instance

    @Test
    fun startReadsTheManifestAndSetsUpUserAgentAndToast() {
        assertEquals("demo", AppTestApp.merchant)
        assertEquals("http://localhost:18080", AppTestApp.merchantUrl)
        assertEquals("aff01", AppTestApp.affiliateCode)
        assertNull(AppTestApp.fbPixelId)
        assertEquals("cache_demo_domainRoute", AppTestApp.domainRouteCacheKey)
        val agent = AppUtils.userAgent!!
        // The agent must end with the device brand, shell version 1.0.0 and the same UUID that
        // DeviceIdHelper gives; passing agent as the message prints it whole on failure.
        assertTrue(agent, agent.endsWith("/${Build.BRAND} AppShellVer:1.0.0 UUID/${DeviceIdHelper.uuid}"))
        assertFalse(agent.contains("; wv"))

        ToastUtils.show("hi")
        val toast = ShadowToast.getLatestToast()
        // A bottom, horizontally centred gravity shows that ToastUtils was configured during
        // start; the toast's view is the custom layout's TextView.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, toast.gravity)
        assertEquals("hi", (toast.view as TextView).text)
    }

    @Test
    fun changedVersionResetsThePoolAndTheLastUrl() {
        app.saveDomainRoutes(listOf("http://a"))
        app.saveLastUrl("http://a", true)
        app.onCreate()
        // With VERSION unchanged, the second onCreate keeps the pool; the expected string is the
        // JSON array with its slashes escaped as \/.
        assertEquals("[\"http:\\/\\/a\"]", app.prefs!!.getString(AppTestApp.domainRouteCacheKey, null))

        // apply updates the in-memory preferences at once, so the following onCreate already reads
        // "0.9" as a different version.
        app.prefs!!.edit().putString("VERSION", "0.9").apply()
        app.onCreate()
        assertEquals("[]", app.prefs!!.getString(AppTestApp.domainRouteCacheKey, null))
        // After the reset, getLastUrl gives an empty string, not null.
        assertEquals("", app.getLastUrl())
    }

    @Test
    fun snowBallBlockRunsOnlyForFourDigitIds() {
        // Robolectric's mutable package info lets the test change the metadata that onCreate reads
        // again.
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // "12" has two digits, so the block must refuse it; "1234" below passes, reaching
        // HostConfig as Int 1234 and AthenaSdk as Long 1234.
        metaData.putString("SNOW_BALL_APP_ID", "12")
        app.onCreate()
        assertTrue(ShadowLog.getLogs().any { it.msg == "The parameter is illegal." })
        assertFalse(AthenaState.initialized)

        metaData.putString("SNOW_BALL_APP_ID", "1234")
        app.onCreate()
        assertEquals(1234, HostConfig.hostAppId)
        assertEquals(1234L, AthenaSdk.appId)
        assertTrue(AthenaState.initialized)
    }
}
