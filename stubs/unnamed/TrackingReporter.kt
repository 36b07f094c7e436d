// Stand-in for the push-delivery analytics service: it logs each report instead of sending it.
package unnamed

import android.util.Log

object TrackingReporter {
    @JvmStatic
    fun report(uuid: String, status: String) {
        Log.i("TrackingReporter", "$uuid $status")
    }
}
