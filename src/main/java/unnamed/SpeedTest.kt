/*
 * Picks the fastest of a list of base URLs. run waits on the latch, then requests each URL in turn
 * with 5 s timeouts and times it until the status arrives. Every URL that answered below 500 is
 * saved in fastest-first order, and the best goes to saveLastUrl. TaskWrapper.get calls run on the
 * worker pool. TaskExecutor then passes the Triple to SpeedTestCallback on the main thread, which
 * hands it to X5_Activity.loadUrl.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.function.Consumer
import java.util.function.Supplier
import org.json.JSONArray
import prod.apptest.com.AppTestApp
import prod.apptest.com.activity.X5_Activity

/** Best line, Google ad id, and the reasons when no line answered. */
typealias SpeedTestResult = Triple<String?, String?, String?>

/**
 * Probes each line over HTTP once the activity's setup has counted the latch down, and keeps the
 * fastest that answers.
 */
open class SpeedTestRunner(activity: X5_Activity, private val latch: CountDownLatch) {
    // Held weakly, so a probe still running on the pool doesn't keep the activity reachable
    // through the runner.
    val activityRef = WeakReference(activity)

    /** The cached pool first, then merchant_url and backupDomain. */
    open fun lines(): List<String> {
        val app = AppTestApp.instance
        // With no saved pool, "[]" gives an empty list. Malformed JSON throws a JSONException out
        // of lines and run.
        val pool = JSONArray(app.prefs?.getString(AppTestApp.domainRouteCacheKey, null) ?: "[]")
        val lines = (0 until pool.length()).map { pool.getString(it) } + listOf(AppTestApp.merchantUrl, AppTestApp.backupDomain)
        // Nulls and empty strings drop out, and duplicates keep their first position, so a pool
        // entry equal to merchantUrl is probed once, where it sits in the pool.
        return lines.filterNotNull().filter { StringUtils.isNotEmpty(it) }.distinct()
    }

    fun run(): SpeedTestResult {
        // Blocks the calling thread until the latch reaches zero, which is why run belongs on the
        // worker executor and never on the main thread.
        latch.await()
        val app = AppTestApp.instance
        val times = HashMap<String, Long>()
        val reasons = ArrayList<String>()
        for (line in lines()) {
            val start = System.nanoTime()
            try {
                // Lines are probed one after another, so an unresponsive line can cost up to 10 s
                // (5 s connect plus 5 s read) before the next one starts.
                val connection = URL(line).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                // Reading responseCode sends the request and returns once the status line has
                // arrived; the measured time covers the lookup, the connect and that wait.
                val code = connection.responseCode
                connection.disconnect()
                // Any status below 500, 404 included, counts as an answer; 5xx counts as a
                // failure. Example: lines taking 120 ms and 80 ms plus a third returning 503 give
                // answered = [the 80 ms line, the 120 ms line], and best is the 80 ms line.
                if (code < 500) times[line] = System.nanoTime() - start else reasons.add("$line: HTTP $code")
            } catch (e: Exception) {
                reasons.add("$line: $e")
            }
        }
        val answered = times.keys.sortedBy { times[it] }
        val best = answered.firstOrNull()
        AppLog.debug("speed test: best={}, answered={}, failed={}", best, answered, reasons)
        // Routes and the last URL are saved only when something answered, so a complete failure
        // leaves the saved pool as it was.
        if (best != null) {
            app.saveDomainRoutes(answered)
            app.saveLastUrl(best, true)
        }
        return SpeedTestResult(best, app.getGaid(), if (best == null) reasons.joinToString("; ") else null)
    }

    companion object {
        const val TIMEOUT_MS = 5000
        val workerExecutor: Executor = Executors.newCachedThreadPool()
        /**
         * Posts each callback to the main looper, so SpeedTestCallback runs on the UI thread.
         */
        val callbackExecutor = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}

/** The single-line runner: probes merchant_url alone. */
class DebugSpeedTestRunner(activity: X5_Activity, latch: CountDownLatch) : SpeedTestRunner(activity, latch) {
    override fun lines(): List<String> = listOfNotNull(AppTestApp.merchantUrl)

    companion object {
        // These point at the parent's executors, so both runners share one thread pool and one
        // main-thread poster.
        val workerExecutor = SpeedTestRunner.workerExecutor
        val callbackExecutor = SpeedTestRunner.callbackExecutor
    }
}

/** Hands a speed test's result to the activity (0: single-line runner, 1: normal runner). */
class SpeedTestCallback(private val activity: X5_Activity, private val latch: CountDownLatch, private val id: Byte) :
    Consumer<SpeedTestResult> {
    override fun accept(result: SpeedTestResult) {
        activity.loadUrl(result.first, result.second, result.third, latch)
    }
}

/** Runs a task on an executor and hands its result to a callback on another. */
class TaskExecutor<T>(private val future: CompletableFuture<T>) {
    fun onComplete(callback: Consumer<in T>, executor: Executor) {
        // The callback runs on executor after the task completes normally. If the task threw, the
        // callback is skipped and the exception stays in the future.
        future.thenAcceptAsync(callback, executor)
    }

    companion object {
        fun <T> runAsync(task: Supplier<T>, executor: Executor) = TaskExecutor(CompletableFuture.supplyAsync(task, executor))
    }
}
