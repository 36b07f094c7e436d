/*
 * Two Adjust callbacks. After each successful session, one stores the Google ad id in the app's
 * preferences. The other, registered for all activities, forwards each resume and pause to Adjust.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnSessionTrackingSucceededListener
import prod.apptest.com.AppTestApp

/** Adjust session listener (id 0): keeps the Google ad id as "gaid_" + merchant, which getGaid() reads. */
class SessionTrackingListener(private val app: AppTestApp, private val id: Byte) : OnSessionTrackingSucceededListener {
    override fun onSessionTrackingSucceeded(session: AdjustSessionSuccess?) {
        // The ad id arrives in a callback. A null or empty id leaves any stored value unchanged,
        // and null prefs skip the write.
        Adjust.getGoogleAdId(app) { gaid ->
            if (StringUtils.isNotEmpty(gaid)) {
                app.prefs?.edit()?.putString("gaid_" + AppTestApp.merchantAppName, gaid)?.apply()
            }
        }
    }
}

/** Lifecycle callbacks (id 1): hands resume and pause to Adjust. */
class ActivityLifecycleListener(private val id: Byte) : Application.ActivityLifecycleCallbacks {
    /**
     * Only resume and pause are forwarded; the other lifecycle events do nothing.
     */
    override fun onActivityResumed(activity: Activity) = Adjust.onResume()

    override fun onActivityPaused(activity: Activity) = Adjust.onPause()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
