/*
 * Prepares the application process before any activity runs. It reads build-time manifest
 * meta-data into shared companion fields and derives per-merchant preference keys from them. It
 * also builds an ASCII-only user agent, configures toasts and a WebView resource cache, and starts
 * each attribution or analytics SDK only when its key is configured. attachBaseContext runs first
 * and gives every non-main process its own WebView data directory. onCreate then sets prefs and
 * the key fields, which the last-URL and domain-route helpers need before they are called, since
 * they dereference both with !!.
 */
package prod.apptest.com

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.webkit.WebSettings
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils
import com.transsion.athena.attribution.ReferrerTask

import java.io.File
import java.io.RandomAccessFile
import java.util.Date
import java.util.HashSet
import java.util.Locale

import prod.app_jilievof2.com.R
import prod.apptest.com.webview.CacheType
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import prod.apptest.com.webview.config.CacheExtensionConfig

import unnamed.ActivityLifecycleListener
import unnamed.ActivityTracker
import unnamed.AthenaSdk
import unnamed.AthenaStarter
import unnamed.AthenaState
import unnamed.AppConfig
import unnamed.AppLog
import unnamed.AppNameHolder
import unnamed.AppUtils
import unnamed.Defaults
import unnamed.DeviceIdHelper
import unnamed.ErrorLog
import unnamed.ErrorReporter
import unnamed.HostConfig
import unnamed.JsonConverter
import unnamed.ProcessUtils
import unnamed.SessionTrackingListener
import unnamed.Settings
import unnamed.StringUtils
import unnamed.Tracker

/**
 * 入口ApplicationContext
 */
class AppTestApp : Application() {
    /**
     * Filled in onCreate; every meta-data read there goes through it with !!.
     */
    var appInfo: ApplicationInfo? = null

    /**
     * Process-wide values written in onCreate and read by class name; the three SDK keys default
     * to "0", which onCreate treats as not configured.
     */
    companion object {
        var singleLine = false
        var stripMobilePrefix = false
        var appsFlyerKey : String = "0"
        var adjustAppToken : String = "0"
        var openInstallAppKey : String = "0"

        /**
         * Same default that onCreate uses when the "device" meta-data key is absent.
         */
        var device = 1
        var agentName: String? = null

        var updateUrl: String? = null
        var merchantAppName: String? = null
        var merchant: String? = null
        var merchantUrl: String? = null
        var appVersion: String? = null
        var backupDomain: String? = null
        var affiliateCode: String? = null
        var fbPixelId: String? = null
        var tid: String? = null
        var snowBallAppId: String? = null
        var adjustDefaultTracker: String? = null

        /**
         * Preference keys stay null until onCreate builds them from merchantAppName.
         */
        var domainRouteCacheKey: String? = null
        var domainRouteAccessKey: String? = null
        var lastUrlKey: String? = null
        var lastUrlTimeKey: String? = null

        /**
         * Assigned as the first statement of onCreate; reading it before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppTestApp
        val stringSet = HashSet<String>()

        /**
         * Normalizes before adding, so two names that normalize alike count as one entry in the
         * set.
         */
        fun addUniqueString(appName: String?) {
            val uniqueString = AppUtils.normalize(appName, true)
            stringSet.add(uniqueString)
        }

        /**
         * 用下划线“_”连接多个字符串
         */
        fun joinWithUnderscore(vararg strings: String): String {
            // Example: ("cache", "m1", "lastUrl") gives "cache_m1_lastUrl"; an empty argument list
            // gives "".
            val buffer = StringBuilder()
            for ((index, string) in strings.withIndex()) {
                buffer.append(string)
                if (index != strings.size - 1) {
                    buffer.append("_")
                }
            }
            return buffer.toString()
        }

        /**
         * Probes the lock file of one WebView data directory; when it cannot be locked, the file
         * is deleted and recreated empty. A missing file returns at once.
         */
        fun checkWebViewLock(context: Context, dataSuffix: String) {
            // Example: suffix "_pkg:web" gives app_webview_pkg:web/webview_data.lock under
            // dataDir; an empty suffix points at the default app_webview directory.
            val lockPath = context.dataDir.absolutePath + "/app_webview" + dataSuffix + "/webview_data.lock"
            val file = File(lockPath)
            if (!file.exists()) {
                return
            }
            try {
                RandomAccessFile(file, "rw").use {
                    // tryLock returns null while another process holds the lock, so the !! throws
                    // and control reaches the catch block, as it does for I/O errors.
                    val lock = it.channel.tryLock()!!
                    // Released at once; the lock only tests availability.
                    lock.close()
                }
            } catch (e: Exception) {
                if (file.exists()) {
                    // If deletion fails the file is left in place and nothing is recreated.
                    if (!file.delete()) {
                        return
                    }
                    try {
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * The initializer sets enabled to true and timeout to -1, but onCreate resets enabled to false
     * before passing this object to AppConfig.
     */
    val settings = Settings().apply {
        enabled = true

        //默认缓存时间
        timeout = -1
    }

    /**
     * Null until onCreate; every helper below except getGaid uses !! and throws if called earlier.
     */
    var prefs: SharedPreferences? = null

    var text: String = ""

    /**
     * Reads "gaid_" plus merchantAppName and returns "" when prefs is null, the key is missing or
     * the stored value is empty.
     */
    fun getGaid(): String {
        val gaid = prefs?.getString("gaid_" + merchantAppName, "")
        if (gaid == null || StringUtils.isEmpty(gaid)) {
            return ""
        }

        return gaid
    }

    var webView: WebView? = null

    /**
     * A missing key yields "".
     */
    fun getLastUrl(): String? {
        return prefs!!.getString(lastUrlKey, "")
    }

    fun getSplashUrl(): String? {
        return prefs!!.getString("SPLASH_URL", "")
    }

    /**
     * 缓存域名池
     */
    fun saveDomainRoutes(domains: List<*>) {
        // Domains are stored as JSON, then a second edit records the write time in epoch
        // milliseconds under the access key.
        prefs!!.edit()
            .putString(domainRouteCacheKey, JsonConverter().toJson(domains))
            .apply()

        val time = Date().time
        prefs!!.edit().putLong(domainRouteAccessKey, time).apply()
    }

    /**
     * With isCache true the timestamp is set to now. An empty or null url then overwrites it with
     * -1, since that apply comes later, and the url itself is stored last.
     */
    fun saveLastUrl(url: String?, isCache: Boolean) {
        if (isCache) {
            val time = Date().time
            prefs!!.edit().putLong(lastUrlTimeKey, time).apply()
        }

        if (StringUtils.isEmpty(url)) {
            prefs!!.edit().putLong(lastUrlTimeKey, -1L).apply()
        }

        prefs!!.edit().putString(lastUrlKey, url).apply()
    }

    override fun onCreate() {
        // Set before super.onCreate so code reached from there can already use instance.
        instance = this
        super.onCreate()

        try {
            // NameNotFoundException from this lookup is the only exception the outer try catches;
            // on it all later setup is skipped and the companion fields keep their defaults.
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

            settings.enabled = false
            AppConfig.settings = settings

            prefs = getSharedPreferences(getString(R.string.app_preference), MODE_PRIVATE)

            merchant = appInfo!!.metaData.getString("merchant")
            merchantUrl = appInfo!!.metaData.getString("merchant_url")
            appVersion = appInfo!!.metaData.getString("version")
            backupDomain = appInfo!!.metaData.getString("backupDomain")

            // Each flag is true only when its int meta-data equals exactly 1; an absent key reads
            // as 0.
            singleLine = 1 == appInfo!!.metaData.getInt("isSingleLine", 0)
            stripMobilePrefix = 1 == appInfo!!.metaData.getInt("STRIP_MOBILE_PREFIX", 0)
            // Here lowercase and trim run first, while the fields below trim before lowercasing. A
            // result of "0" is stored as an empty string.
            affiliateCode = appInfo!!.metaData.getString("affiliateCode", "")?.lowercase(Locale.getDefault())?.trim()?.let {
                if ("0" == it) "" else it
            }

            // An absent key leaves "0", so the matching SDK start below is skipped.
            appsFlyerKey = appInfo!!.metaData.getString("APPSFLYER_KEY", "0")
            adjustAppToken = appInfo!!.metaData.getString("ADJUST_APP_TOKEN", "0")
            openInstallAppKey = appInfo!!.metaData.getString("com.openinstall.APP_KEY", "0")

            device = appInfo!!.metaData.getInt("device", 1)

            agentName = appInfo!!.metaData.getString("AGENT_NAME")
            // Example: " AbC " becomes "abc"; a value of "0" becomes "" and an absent key stays
            // null.
            fbPixelId = appInfo!!.metaData.getString("FB_PIXEL_ID")?.trim()?.lowercase(Locale.getDefault())?.trim()?.let { if ("0" == it) "" else it }
            tid = appInfo!!.metaData.getString("TID")?.trim()?.lowercase(Locale.getDefault())?.trim()?.let { if ("0" == it) "" else it }

            adjustDefaultTracker = appInfo!!.metaData.getString("ADJUST_DEFAULT_TRACKER")?.trim()?.lowercase(Locale.getDefault())?.trim()?.let { if ("0" == it) "" else it }
            snowBallAppId = appInfo!!.metaData.getString("SNOW_BALL_APP_ID")?.trim()?.lowercase(Locale.getDefault())?.trim()?.let { if ("0" == it) "" else it }

            // Later forced with !! when building preference keys, so missing merchant meta-data
            // throws NullPointerException there, outside the caught exception type.
            merchantAppName = merchant
            // The merchant name becomes the first host label of the update URL.
            updateUrl = "https://$merchantAppName.www.appupdate.example/api/app/latest?os=android"

            AppLog.debug("applicationId={}, packageName={}", "prod.app_jilievof2.com", applicationContext.packageName)
            AppLog.debug("merchantValue={}", merchant)
            AppLog.debug("merchant_urlValue={}", merchantUrl)
            AppLog.debug("merchant_appnames={}", merchantAppName)
            AppLog.debug("getupdata={}", updateUrl)
            AppLog.debug("backupDomain={}", backupDomain)
            AppLog.debug("affiliateCode={}", affiliateCode)
            AppLog.debug("stripMobilePrefix={}", stripMobilePrefix)

            AppLog.debug("device={}", device)
            AppLog.debug("fbPixelId={}", fbPixelId)
            AppLog.debug("adjustDefaultTracker={}", adjustDefaultTracker)

            // Built for its side effect; the static UUID it sets is logged next and appended to
            // the user agent.
            DeviceIdHelper(this)
            AppLog.debug("UUID={}", DeviceIdHelper.uuid)

            // getDefaultUserAgent can throw when no WebView provider is usable; the http.agent
            // system property is the fallback.
            var defaultUA = ""
            try {
                defaultUA = WebSettings.getDefaultUserAgent(this)
            } catch (e: Exception) {
                defaultUA = System.getProperty("http.agent")
            }

            val sb = StringBuilder()
            for (element in defaultUA) {
                if (element > 31.toChar() && element < 127.toChar()) {
                    sb.append(element)
                } else {
                    sb.append(String.format("\\u%04x", element.code))
                }
            }

            val ua = sb.toString()
            // Every "; wv" is rewritten before the brand, shell version and UUID are appended,
            // giving "<ua>/<brand> AppShellVer:<version> UUID/<uuid>".
            val uaWithoutWv = ua.replace("; wv", "; xx-xx")
            val brand = Build.BRAND // 获取手机品牌名 例：HUAWEI
            AppUtils.userAgent = "$uaWithoutWv/$brand AppShellVer:$appVersion UUID/${DeviceIdHelper.uuid}"

            ToastUtils.init(this)
            // Toasts sit at the bottom centre, raised by the toast_y_offset dimension.
            ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, resources.getDimensionPixelSize(R.dimen.toast_y_offset))
            ToastUtils.setView(R.layout.transient_notification)

            // Example: merchant "m1" gives cache_m1_domainRoute, access_m1_domainRoute,
            // cache_m1_lastUrl and access_m1_lastUrl, so builds for different merchants keep
            // separate entries.
            domainRouteCacheKey = joinWithUnderscore("cache", merchantAppName!!, "domainRoute")
            domainRouteAccessKey = joinWithUnderscore("access", merchantAppName!!, "domainRoute")
            lastUrlKey = joinWithUnderscore("cache", merchantAppName!!, "lastUrl")
            lastUrlTimeKey = joinWithUnderscore("access", merchantAppName!!, "lastUrl")

            // "VERSION" holds appVersion from the previous launch. On first launch or any change,
            // routes reset to Defaults.emptyDomains and the last URL is cleared with timestamp -1.
            // This must follow key creation, since both helpers write under those keys.
            val version = prefs!!.getString("VERSION", "")

            val currentVer = appVersion
            if (StringUtils.isEmpty(version) || currentVer != version) {
                saveDomainRoutes(Defaults.emptyDomains)
                saveLastUrl("", false)
            }
            prefs!!.edit().putString("VERSION", currentVer).apply()

            // json responses become cacheable while html, htm and swf are removed from the cached
            // extensions.
            val extensionConfig = CacheExtensionConfig()
            extensionConfig.addExtension("json")
                .removeExtension("html")
                .removeExtension("htm")
                .removeExtension("swf")

            val builder: WebViewCacheInterceptor.Builder = WebViewCacheInterceptor.Builder(this).apply {
                setCachePath(File(cacheDir, "web_view_cache"))
                // 1024 * 1024 * 100 bytes gives a 100 MiB cache limit.
                setCacheSize(1024L * 1024 * 100)
                setConnectTimeoutSecond(15L)
                setReadTimeoutSecond(15L)
                setCacheExtensionConfig(extensionConfig)
                setCacheType(CacheType.FORCE)
                setDebug(true)
            }
            // The builder is fully configured before init receives it.
            WebViewCacheInterceptorInst.getInstance().init(builder)

            // The comparison uses the untrimmed key; only the value passed to init is trimmed.
            if (appsFlyerKey != "0") {
                AppsFlyerLib.getInstance().init(appsFlyerKey.trim(), null, this)
                AppsFlyerLib.getInstance().start(this)
            }

            if (adjustAppToken != "0") {
                // Any exception during Adjust setup is swallowed, so the lifecycle listener is
                // registered only when initSdk returns normally.
                try {
                    val appToken = adjustAppToken.trim()
                    val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
                    val config = AdjustConfig(this, appToken, environment).apply {
                        // The default tracker is set only when the normalized meta-data is
                        // non-empty.
                        if (StringUtils.isNotEmpty(adjustDefaultTracker)) setDefaultTracker(adjustDefaultTracker)
                        setLogLevel(LogLevel.WARN)
                        setOnSessionTrackingSucceededListener(SessionTrackingListener(this@AppTestApp, 0.toByte()))
                    }

                    Adjust.initSdk(config)
                    registerActivityLifecycleCallbacks(ActivityLifecycleListener(1.toByte()))
                } catch (e: Exception) {

                }
            }

            // Pre-initialization happens only for a key that is neither blank nor "0".
            if (openInstallAppKey.isBlank() || openInstallAppKey == "0") {
            } else {
                AppLog.debug("OpenInstall.preInit: {}", openInstallAppKey)
                OpenInstall.preInit(applicationContext)
            }

            if (!StringUtils.isEmpty(snowBallAppId)) {
                // A non-numeric id parses as null and becomes 0, which skips the whole block.
                val appId = snowBallAppId?.toIntOrNull() ?: 0
                // The snowBall label lets return@snowBall leave only this block; the plain return
                // further down leaves onCreate entirely, skipping the model check too.
                if (appId != 0) run snowBall@{
                    val hostAppName = getString(R.string.app_name)
                    // Only four-digit ids from 1000 to 9999 pass. Any other id skips the rest of
                    // this block; the OPPO step below still runs.
                    if (appId < 1000 || appId > 9999) {
                        ErrorLog.error("The parameter is illegal.")
                        return@snowBall
                    }
                    // An already set context is kept.
                    if (AthenaSdk.context == null) {
                        AthenaSdk.context = applicationContext
                    }
                    if (!TextUtils.isEmpty(hostAppName)) {
                        AppNameHolder.appName = hostAppName
                    }
                    // A second assignment only warns; the new id still replaces the old one.
                    if (HostConfig.hostAppId != 0) {
                        ErrorReporter.warn("The host appId has been set 2 times")
                    }
                    HostConfig.hostAppId = appId
                    val appIdLong = appId.toLong()
                    if (AthenaSdk.context != null) {
                        // A nonzero AthenaSdk.appId is kept, and the tracker receives that stored
                        // id, which can then differ from appId.
                        if (AthenaSdk.appId == 0L) {
                            AthenaSdk.appId = appIdLong
                        }
                        val tracker = AthenaSdk.activityTracker
                        // The lifecycle tracker is created and registered only once; later passes
                        // only update its id.
                        if (tracker == null) {
                            val newTracker = ActivityTracker()
                            AthenaSdk.activityTracker = newTracker
                            newTracker.appId = AthenaSdk.appId
                            (AthenaSdk.context as Application).registerActivityLifecycleCallbacks(AthenaSdk.activityTracker)
                        } else {
                            tracker.appId = AthenaSdk.appId
                        }
                    }

                    val sdkContext = AthenaSdk.context
                    // Double-checked creation under the class lock, so concurrent callers build at
                    // most one Tracker.
                    if (Tracker.instance == null) {
                        synchronized(Tracker::class.java) {
                            if (Tracker.instance == null) {
                                Tracker.instance = Tracker(false, sdkContext)
                            }
                        }
                    }

                    // 0 when running in the main process, 1 otherwise
                    if (AthenaSdk.processState == -1) {
                        // Resolved only while processState is -1. A failed name lookup yields "",
                        // which does not match the current process name, while any other failure
                        // counts as the main process.
                        val isMainProcess = try {
                            val processName = try {
                                applicationContext.applicationInfo.processName
                            } catch (e: Exception) {
                                ErrorReporter.error(Log.getStackTraceString(e))
                                ""
                            }
                            TextUtils.equals(processName, ProcessUtils.getProcessName(this))
                        } catch (e: Exception) {
                            true
                        }
                        AthenaSdk.processState = if (isMainProcess) 0 else 1
                    }

                    // Instances for id 9999 and for the host id are requested before the starter
                    // runs; initialized is set only when start returns normally.
                    AthenaSdk.getInstance(9999L)
                    AthenaSdk.getInstance(appIdLong)
                    try {
                        AthenaStarter.start(this, appId)
                        AthenaState.initialized = true
                    } catch (e: Exception) {
                        ErrorReporter.error(Log.getStackTraceString(e))
                    }
                    try {
                        // A missing class is ignored, so setup continues either way.
                        Class.forName("com.tencent.mmkv.MMKV")
                    } catch (e: ClassNotFoundException) {
                    }
                    // Returns from onCreate, not just this block, so the model check below is
                    // skipped as well.
                    if (AthenaSdk.context == null) {
                        ErrorLog.warn("init Athena SDK first!")
                        return
                    }
                    try {
                        // The task is built through its (Context, int) constructor and posted to
                        // the host id's executor with a 3000 ms delay; reflection failures are
                        // reported, not thrown.
                        val runnable = ReferrerTask::class.java
                            .getConstructor(Context::class.java, Int::class.javaPrimitiveType)
                            .newInstance(AthenaSdk.context, appId)
                        AthenaSdk.getInstance(appIdLong).getExecutor().postDelayed(runnable, 3000L)
                    } catch (e: Exception) {
                        ErrorReporter.error(Log.getStackTraceString(e))
                    }
                }
            }

            // Stop the finalizer watchdog daemon on OPPO devices
            if (!TextUtils.isEmpty(Build.MODEL)) {
                if (Build.MODEL.contains("OPPO")) {
                    try {
                        // Catching Throwable keeps any reflective failure, including errors, from
                        // escaping onCreate; it is only printed.
                        val c = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                        val method = c.superclass.getDeclaredMethod("stop")
                        method.isAccessible = true
                        val field = c.getDeclaredField("INSTANCE")
                        field.isAccessible = true
                        method.invoke(field[null])
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Reached only when the package's own ApplicationInfo cannot be found.
            AppLog.error("Load build args failed", e)
        }
    }

    // 由于 WebView 多进程使用一个目录的缺陷，增加前缀区分进程分别加载不同的目录，这样解决这个问题
    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so the suffix is in place before this process creates any WebView.
        super.attachBaseContext(base)

        // setDataDirectorySuffix exists only from API 28, so earlier versions skip both the suffix
        // and the lock check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        try {
            var processName: String? = null
            val activityManager = base.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val list = activityManager.runningAppProcesses
            // Finds this process's name by matching its pid; it stays null if no entry matches.
            for (info in list) {
                if (info.pid == Process.myPid()) {
                    processName = info.processName
                    break
                }
            }

            var suffix = ""
            // The main process keeps the default directory and an empty suffix. Any other process
            // uses its own name, or the package name when none was found, e.g. "pkg:web" gives
            // suffix "_pkg:web".
            if (!TextUtils.equals(base.packageName, processName)) {
                if (TextUtils.isEmpty(processName)) {
                    processName = base.packageName
                }
                WebView.setDataDirectorySuffix(processName!!)
                suffix = "_$processName"
            }
            // Checks the lock in the same directory this process will use.
            checkWebViewLock(base, suffix)
        } catch (e: Exception) {
            // Any failure here is only logged; the process continues with default WebView
            // settings.
            AppLog.error("webview setDataDirectorySuffix failure", e)
        }
    }
}
