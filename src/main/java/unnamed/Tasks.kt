/*
 * Small adapters chosen by id. TaskWrapper runs a SpeedTestRunner as the Supplier that
 * TaskExecutor needs and logs OpenInstall's install data. ActivityTask hides an activity's
 * WebView.
 */
package unnamed

import android.view.View
import com.fm.openinstall.InstallCallback
import java.util.function.Supplier

/** A task picked by id: 3 and 17 run a speed test, 25 is the OpenInstall callback. */
class TaskWrapper(private val target: Any, private val id: Byte) : Supplier<SpeedTestResult>, InstallCallback {
    override fun get(): SpeedTestResult = when (id.toInt()) {
        // For ids 3 and 17, target must be a SpeedTestRunner or the cast throws
        // ClassCastException. Other ids throw IllegalStateException, which ends up inside the
        // future.
        3, 17 -> (target as SpeedTestRunner).run()
        else -> throw IllegalStateException("task $id runs no speed test")
    }

    override fun onInstall(data: Map<String, String>) {
        Tracker.track("OpenInstall.getInstall: $data")
    }
}

/** A task on an activity picked by id: 18 takes the failed page out of view. */
class ActivityTask(private val activity: BaseActivity, private val id: Byte) : Runnable {
    override fun run() {
        when (id.toInt()) {
            18 -> activity.webView.visibility = View.INVISIBLE
        }
    }
}
