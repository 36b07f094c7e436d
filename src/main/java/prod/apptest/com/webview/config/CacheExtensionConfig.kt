/*
 * Decides by the last extension of a URL's path whether the web cache keeps it, starting from a
 * preset set that callers can grow or shrink.
 */
package prod.apptest.com.webview.config

import android.net.Uri

/** The file extensions whose resources the web cache keeps. */
class CacheExtensionConfig {
    private val extensions = hashSetOf(
        "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "otf", "swf"
    )

    fun addExtension(extension: String) = apply { extensions.add(extension.lowercase()) }

    fun removeExtension(extension: String) = apply { extensions.remove(extension.lowercase()) }

    /** Whether the path of [url] ends in a kept extension. */
    fun isCacheable(url: String): Boolean {
        // Only the path is checked, so a query such as ?v=.js doesn't count. Matching ignores
        // case, so /APP.JS matches js. A name with no dot gives an empty extension.
        val name = Uri.parse(url).path.orEmpty().substringAfterLast('/')
        return name.substringAfterLast('.', "").lowercase() in extensions
    }
}
