/*
 * Picks a line to load and shows it in the base activity's page. onCreate reuses an address saved
 * within the last 24 hours, starts a speed test, and counts down a shared one-count latch once
 * super.onCreate has returned. loadUrl takes a line-search result (best address, gaid, failure
 * reason) and either opens the retry dialog or builds the target URL. Both paths pass the address
 * through buildTargetUrl, reset the error fields, set currentUrl and call loadPage.
 * onNetworkResult then opens the retry dialog on failure or missing network, and on the first
 * success sets speedTestDone and plays the loading dialog's success state.
 */
package prod.apptest.com.activity

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.view.View
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import java.util.Date
import java.util.concurrent.CountDownLatch
import prod.app_jilievof2.com.R
import prod.apptest.com.AppTestApp
import unnamed.AppDialog
import unnamed.AppDialogBuilder
import unnamed.BaseActivity
import unnamed.DebugLog
import unnamed.DebugSpeedTestRunner
import unnamed.DeviceIdHelper
import unnamed.LoadingDialog
import unnamed.RetryClickListener
import unnamed.SpeedTestCallback
import unnamed.SpeedTestRunner
import unnamed.StringUtils
import unnamed.TaskExecutor
import unnamed.TaskWrapper
import unnamed.ActivityTask
import unnamed.Tracker
import unnamed.WindowController
import unnamed.WindowControllerApi35
import unnamed.WindowControllerApi30
import unnamed.WindowControllerApi26
import unnamed.WindowControllerLegacy
import unnamed.WindowInsetsHelper

/**
 * 测速选线后加载目标页面的主页 Activity
 */
class X5_Activity : BaseActivity() {

    /**
     * Holds the retry dialog while it is shown; loadUrl dismisses it and sets it back to null when
     * a usable address arrives.
     */
    var dialog: AppDialog? = null
    /**
     * The saved address from the app. onCreate sets it to null when the saved time is older than
     * 24 hours, and loadUrl compares against it so the same address is not loaded twice.
     */
    var url: String? = null
    
    // 重试对话框标志，避免重复显示
    var mRetryDialogShown = false

    override val isAdEnabled: Boolean get() = false

    override val shouldShowToolbar: Boolean get() = true

    override val shouldShowBackButton: Boolean get() = true

    override val layoutId: Int get() = R.layout.activtiy_vassonic

    override val containerId: Int get() = R.id.frameLayout

    /**
     * Follows AppTestApp.singleLine, the same flag that picks the debug runner in runSpeedTest and
     * drops the /m/index.html suffix in buildTargetUrl.
     */
    override val isTestMode: Boolean get() = AppTestApp.singleLine

    override val shouldShowProgress: Boolean get() = true

    override val shouldShowTitle: Boolean get() = true

    override val shouldFinishOnBack: Boolean get() = false

    /**
     * 根据屏幕方向设置窗口的全屏相关样式。
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val decorView = window.decorView
        val insetsHelper = WindowInsetsHelper(decorView)
        // The controller is chosen by the highest API level the device meets; for example, an API
        // 33 device is at least R but below VANILLA_ICE_CREAM, so it gets WindowControllerApi30.
        val windowController: WindowController = when {
            SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM -> WindowControllerApi35(window, insetsHelper)  // Android 15+
            SDK_INT >= VERSION_CODES.R -> WindowControllerApi30(window, insetsHelper)  // Android 11+
            SDK_INT >= VERSION_CODES.O -> WindowControllerApi26(window, insetsHelper)  // Android 8.0+
            else -> WindowControllerLegacy(window, insetsHelper)  // Android 8.0以下
        }
        // 横屏时设置标志 519，其他方向清除同一组标志
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowController.setFlags(519)
            windowController.resetFlags()
        } else {
            windowController.clearFlags(519)
        }
        // refreshLayout runs in both branches, after the window flags have changed.
        refreshLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // One count. runSpeedTest hands this latch to the runner and the callback, and it is only
        // released after super.onCreate returns, so anything waiting on it cannot run ahead of the
        // base class setup.
        val latch = CountDownLatch(1)

        // 获取上次保存的URL
        val app = AppTestApp.instance
        url = app.getLastUrl()

        // Started before super.onCreate and run asynchronously, so the speed test overlaps the
        // base setup and the saved-URL check below.
        runSpeedTest(latch)

        super.onCreate(savedInstanceState)

        latch.countDown()

        // 如果当前url不为空,再检查是否在24小时内
        if (StringUtils.isNotEmpty(url)) {
            // 读取上次保存URL的时间戳
            val prefs = app.prefs
            // -1 marks a missing timestamp, and a missing timestamp makes the saved address count
            // as stale.
            val lastUrlTime = prefs!!.getLong(AppTestApp.lastUrlTimeKey, -1)
            val currentTime = Date().time
            // 如果时间戳不为-1且未超过24小时,直接使用上次保存的地址
            if (lastUrlTime != -1L && (currentTime - lastUrlTime) < 24 * 60 * 60 * 1000L) {
                // Example: an address saved 10 hours ago gives 36,000,000 ms, which is below
                // 86,400,000 ms, so it is built and loaded right away without waiting for the
                // speed test.
                val finalUrl = url?.let {
                    buildTargetUrl(it, app.getGaid())
                }
                // These are the same three steps loadUrl performs: clear the error state, set
                // currentUrl, then call loadPage.
                hasError = false
                errorMessage = null
                currentUrl = finalUrl
                loadPage()
            } else {
                // 清除无效的url
                url = null
            }
        }

        // OpenInstall is initialized only when the key is something other than the string "0";
        // onNetworkResult checks the same condition before asking for install parameters.
        if("0" != AppTestApp.openInstallAppKey) {
            Tracker.track("OpenInstall.init")
            // 初始化 OpenInstall SDK
            OpenInstall.init(this.applicationContext)
        }
    }

    /**
     * speedTestDone lives in the companion, so it is shared by every instance of this activity for
     * the life of the process. onNetworkResult sets it after the first successful load and clears
     * it when there is no network.
     */
    companion object {
        // 标记测速是否已完成(一次性任务,避免多次执行)
        var speedTestDone = false
        
        /**
         * 为URL设置查询参数(参数值为null时返回原URI)
         * @param name 参数名
         * @param value 参数值(null表示不修改)
         * @return 设置参数后的URI
         */
        @JvmStatic
        fun Uri.setQueryParam(name: String, value: String?) =
            if (value == null) this else buildUpon().clearQuery().apply {
                // 获取现有查询参数
                val existingParams = queryParameterNames
                // 重建查询参数
                existingParams.forEach { key ->
                    appendQueryParameter(key, if (key == name) value else getQueryParameter(key))
                }
                // A new name goes at the end, and an existing name keeps its position with the new
                // value. Example: ?x=1 with tid=7 gives ?x=1&tid=7, and with x=2 gives ?x=2.
                // Repeated keys keep only their first value, because each name is appended once.
                if (!existingParams.contains(name)) {
                    appendQueryParameter(name, value)
                }
            }.build()

        /**
         * 构造目标URL
         * @param baseUrl 基础URL
         * @param gaid Google Advertising ID参数
         */
        @JvmStatic
        fun buildTargetUrl(baseUrl: String?, gaid: String?): String {
            // The /m/index.html suffix is added only when both singleLine and stripMobilePrefix
            // are false; otherwise baseUrl is parsed as given.
            var uri = Uri.parse(if(!AppTestApp.singleLine && !AppTestApp.stripMobilePrefix) baseUrl + "/m/index.html" else baseUrl)
            val affiliateCode = AppTestApp.affiliateCode
            // Each parameter is added only when it is set, so blank values are skipped rather than
            // written as empty.
            if (!affiliateCode.isNullOrBlank()) {
                uri = uri.setQueryParam("affiliateCode", affiliateCode)
            }
            val fbPixelId = AppTestApp.fbPixelId
            if (!fbPixelId.isNullOrBlank()) {
                uri = uri.setQueryParam("fbPixelId", fbPixelId)
            }
            val tid = AppTestApp.tid
            if (!tid.isNullOrBlank()) {
                uri = uri.setQueryParam("tid", tid)
            }
            // gaid and snowBallAppId are also skipped when they equal the string "0", not only
            // when they are empty.
            if(StringUtils.isNotEmpty(gaid) && gaid != "0"){
                uri = uri.setQueryParam("gaid", gaid)
            }
            if(StringUtils.isNotEmpty(AppTestApp.snowBallAppId) && AppTestApp.snowBallAppId != "0"){
                uri = uri.setQueryParam("snowBallAppId", AppTestApp.snowBallAppId)
            }

            // Example: affiliateCode A and tid T, with the others unset, give
            // base/m/index.html?affiliateCode=A&tid=T, with the parameters in that order.
            return uri.toString()
        }
    }

    /**
     * Both branches show the speed-test toast only while the activity is alive, run the runner on
     * its worker executor, and deliver completion to the callback on its callback executor.
     * singleLine selects the debug runner and returns early.
     */
    fun runSpeedTest(latch: CountDownLatch) {
        var context: Context? = null
        if (AppTestApp.singleLine) {
            val runner = DebugSpeedTestRunner(this, latch)
            val callback = SpeedTestCallback(this, latch, 0.toByte())
            // The runner holds the activity in activityRef. A missing, finishing or destroyed
            // activity leaves context null, and the toast is skipped.
            val activity = runner.activityRef.get()
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                context = activity
            }
            if (context != null) {
                ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
            }
            TaskExecutor.runAsync(TaskWrapper(runner, 17.toByte()), DebugSpeedTestRunner.workerExecutor)
                .onComplete(callback, DebugSpeedTestRunner.callbackExecutor)
            return
        }

        val runner = SpeedTestRunner(this, latch)
        val callback = SpeedTestCallback(this, latch, 1.toByte())
        val activity = runner.activityRef.get()
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            context = activity
        }
        if (context != null) {
            ToastUtils.show(context.resources.getText(R.string.tip_speed_test))
        }
        TaskExecutor.runAsync(TaskWrapper(runner, 3.toByte()), SpeedTestRunner.workerExecutor)
            .onComplete(callback, SpeedTestRunner.callbackExecutor)
    }

    /**
     * An empty bestUrl opens the retry dialog with the given reason. An address equal to url
     * returns early, because url only keeps its value when onCreate has already loaded it.
     */
    fun loadUrl(bestUrl: String?, gaid: String?, failureReason: String?, latch: CountDownLatch) {
        if(StringUtils.isEmpty(bestUrl)) {
            // 空地址,显示重试对话框
            showRetryDialog(latch, failureReason)
            return
        }

        if (bestUrl == url) {
            return
        }

        // 如果当前显示着重试对话框,先关闭它
        if (dialog?.isShowing == true && !isFinishing && !isDestroyed) {
            // The flag is reset so a later failure can show a new dialog, and the loading dialog
            // is shown again for the new load.
            dialog?.dismiss()
            dialog = null
            mRetryDialogShown = false
            loadingDialog.show()
        }

        val targetUrl = buildTargetUrl(bestUrl, gaid)

        hasError = false
        errorMessage = null
        currentUrl = targetUrl
        loadPage()
    }

    /**
     * 显示重试对话框
     * @param latch 计数器
     * @param failureReason 失败原因(允许为null)
     */
    fun showRetryDialog(latch: CountDownLatch, failureReason: String?) {
        // 如果Activity正在结束或对话框已显示,不再显示
        if (isFinishing || mRetryDialogShown) {
            return
        }
        
        // Set before the dialog is built, so a second call while it is open returns early; loadUrl
        // resets it when it dismisses the dialog.
        mRetryDialogShown = true

        DeviceIdHelper(this)
        val deviceId = DeviceIdHelper.uuid.toString()
        // Joins a random number from 100 to 10000 with the first and last four characters of the
        // device UUID, for example 4821-1a2b-9f0e. The same id goes into the log line and the
        // dialog message.
        val trackId = "${(100..10000).random()}-${deviceId.substring(0, 4)}-${deviceId.substring(deviceId.length - 4)}"
        DebugLog.print(
            "No usable line, retry dialog shown"
                    + ", trackId: " + trackId
                    + ", merchant: " + AppTestApp.merchant
                    + ", version: " + AppTestApp.appVersion
                    + ", agentName: " + AppTestApp.agentName
                    + ", device: " + AppTestApp.device
                    + ", reasons: [" + (failureReason ?: "unknown") + "]"
        )

        // 构造标题
        val title = resources.getString(R.string.no_network)
        // 构造对话框
        val dialogBuilder: AppDialogBuilder = AppDialogBuilder(this)
            .setIcon(android.R.drawable.ic_delete)
            .setTitle(title)
            .setMessage(resources.getString(R.string.domain_route_not_found) + " (" + trackId + ")")
            .setCancelable(false)
            .setPositiveButton(R.string.retry, RetryClickListener(this, latch, 1.toByte()))
        // The dialog cannot be cancelled, so the retry button is the only way to leave it; its
        // listener receives this activity and the latch.
        val retryDialog: AppDialog = dialogBuilder.build()
        retryDialog.show()
        dialog = retryDialog
    }

    /**
     * No network clears speedTestDone and opens the retry dialog. With a network, only loads
     * before speedTestDone is set are handled: a failure opens the retry dialog, and a success
     * plays the success animation.
     */
    override fun onNetworkResult(loadResult: Boolean) {
        loadingDialog.cancel()
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = connectivityManager?.activeNetworkInfo
        // 检查网络是否可用
        val isNetworkAvailable = activeNetwork?.isConnectedOrConnecting == true
        if (!isNetworkAvailable) {
            // Device has no network connection
            speedTestDone = false
            handler.post(ActivityTask(this, 18.toByte()))
            // A new latch of zero is passed, already released, so nothing waiting on it blocks.
            showRetryDialog(CountDownLatch(0), "device has no network connection")
        } else {
            if(!speedTestDone) {
                if(!loadResult) {
                    // 失败时,显示带有错误信息的对话框,询问用户是否要重试
                    handler.post(ActivityTask(this, 18.toByte()))
                    // A null or blank errorMessage is reported as unknown.
                    val errorDetail = errorMessage?.takeIf { it.isNotBlank() } ?: "unknown"
                    showRetryDialog(CountDownLatch(0), "page failed to load: $errorDetail")
                    return
                }
                
                // 标记测速已完成,下次刷新时跳过测速
                speedTestDone = true
                ToastUtils.show(resources.getText(R.string.find_fastest_route))
                // 然后显示成功动画
                val loading: LoadingDialog = loadingDialog

                // 动画播放时长
                loading.duration = 2
                // 设置加载文本
                loading.text = resources.getString(R.string.mloading_dialog_succeed)
                // 停止动画
                loading.animator.stop()
                // The animation is stopped and reset before the success state is drawn. The text
                // view is hidden when the text is null and shows the text otherwise.
                loading.reset()
                // 设置动态效果
                loading.progressView.setDrawDynamic(loading.drawDynamic)
                // 设置指示图标可见
                loading.progressView.visibility = View.VISIBLE
                // 设置提示文本可见
                val text = loading.text
                val textView = loading.textView
                if (text == null) {
                    textView.visibility = View.GONE
                } else {
                    textView.visibility = View.VISIBLE
                    loading.textView.text = loading.text
                }

                // 设置窗口背景为白色
                window.setBackgroundDrawableResource(R.color.white)

                // Install parameters are requested under the same non-"0" key check as in
                // onCreate, and only after the first successful load.
                if ("0" != AppTestApp.openInstallAppKey) {
                    // 获取 OpenInstall 安装参数
                    OpenInstall.getInstall(TaskWrapper(this, 25.toByte()))
                }
            }
        }
    }
}
