/*
 * Shared helpers and state for the whole process: a debug log with "{}" placeholders, null-safe
 * emptiness checks, the WebView's user agent, JSON array output, a settings holder, and a device
 * UUID created once and kept in a companion field.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import prod.app_jilievof2.com.R

/** The app's log; "{}" in a format takes the next argument. */
object AppLog {
    private const val TAG = "AppTest"

    /**
     * Placeholders are filled left to right. Extra args are dropped, extra "{}" stay as written,
     * and null prints as "null": debug("a={} b={}", 1) logs "a=1 b={}".
     */
    fun debug(format: String, vararg args: Any?) {
        val out = StringBuilder()
        var from = 0
        for (arg in args) {
            val at = format.indexOf("{}", from)
            if (at < 0) break
            out.append(format, from, at).append(arg)
            from = at + 2
        }
        Log.d(TAG, out.append(format, from, format.length).toString())
    }

    fun error(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }
}

object DebugLog {
    fun print(message: String) {
        Log.i("AppTest", message)
    }
}

object StringUtils {
    @JvmStatic
    fun isEmpty(value: CharSequence?) = value.isNullOrEmpty()

    @JvmStatic
    fun isNotEmpty(value: CharSequence?) = !value.isNullOrEmpty()
}

object AppUtils {
    /** The WebView's user agent, built at start. */
    var userAgent: String? = null

    fun normalize(name: String?, lower: Boolean): String {
        val trimmed = name.orEmpty().trim()
        // Null becomes empty and surrounding whitespace is trimmed. Locale.ROOT keeps the
        // lowercase result the same whatever the device's language.
        return if (lower) trimmed.lowercase(Locale.ROOT) else trimmed
    }
}

/** Writes a list as a JSON array, the form the speed test reads back. */
class JsonConverter {
    /**
     * JSONArray wraps each item, so a list of the strings a and b comes out as ["a","b"].
     */
    fun toJson(items: List<*>) = JSONArray(items).toString()
}

object Defaults {
    val emptyDomains: List<String> = emptyList()
}

class Settings {
    var enabled = false
    /** Cache time in seconds; -1 keeps the default. */
    var timeout = 0
}

object AppConfig {
    var settings: Settings? = null
}

/** The device id: a UUID made once and kept in the app's preferences. */
class DeviceIdHelper(context: Context) {
    init {
        // uuid is a static field, so only the first helper in a process reads preferences. Once
        // stored, the same id comes back after restarts until the app's data is cleared.
        if (uuid == null) {
            val prefs = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE)
            // apply writes in the background, but uuid holds the new id at once for this process.
            uuid = prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
        }
    }

    companion object {
        private const val KEY = "UUID"
        var uuid: String? = null
    }
}
