// Stand-in for the Athena analytics SDK that the SnowBall block of AppTestApp drives: it keeps the
// state the block sets, runs posted work on its own thread, and logs events instead of sending them.
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log

class AthenaSdk private constructor(appId: Long) {
    private val executor = Handler(HandlerThread("athena-$appId").apply { start() }.looper)

    fun getExecutor() = executor

    companion object {
        var context: Context? = null
        var appId = 0L
        var activityTracker: ActivityTracker? = null
        /** 0 in the main process, 1 in another, -1 until set. */
        var processState = -1
        private val instances = HashMap<Long, AthenaSdk>()

        @Synchronized
        fun getInstance(appId: Long) = instances.getOrPut(appId) { AthenaSdk(appId) }
    }
}

object AthenaStarter {
    fun start(context: Context, appId: Int) {
        Tracker.track("Athena started for app $appId")
    }
}

object AthenaState {
    var initialized = false
}

object HostConfig {
    var hostAppId = 0
}

object AppNameHolder {
    var appName: String? = null
}

object ErrorLog {
    fun error(message: String) {
        Log.e("Athena", message)
    }

    fun warn(message: String) {
        Log.w("Athena", message)
    }
}

typealias ErrorReporter = ErrorLog

object ProcessUtils {
    /** This process's name, from the running processes. */
    fun getProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}

/** Records the screens that are shown. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    var appId = 0L

    override fun onActivityResumed(activity: Activity) = Tracker.track("app $appId shows ${activity.localClassName}")

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

/** Records events in the log. */
class Tracker(val debug: Boolean, val context: Context?) {
    companion object {
        @Volatile
        var instance: Tracker? = null

        fun track(event: String) {
            Log.i("Tracker", event)
        }
    }
}
