/*
 * Hides and shows the status and navigation bars through one interface. From Android 11 the
 * window's WindowInsetsController does the work; before that, the decor view's system UI
 * visibility flags do. Callers pass WindowInsets.Type bits in both cases, and the legacy classes
 * turn bits 1 and 2 into the matching flags and ignore the rest.
 */
package unnamed

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** Holds the decor view whose system bars the controllers change. */
class WindowInsetsHelper(val decorView: View)

/** Hides and shows system bars, given as WindowInsets.Type bits (519: the system bars). */
interface WindowController {
    /** Hides the bars of [types]. */
    fun setFlags(types: Int)

    /** Shows the bars of [types] again. */
    fun clearFlags(types: Int)

    /** Lets a swipe show hidden bars for a while. */
    fun resetFlags()
}

/** Android 11 and later: the window's insets controller. */
open class WindowControllerApi30(private val window: Window, private val helper: WindowInsetsHelper) : WindowController {
    /**
     * The !! throws a NullPointerException if the window returns no insets controller.
     */
    override fun setFlags(types: Int) = window.insetsController!!.hide(types)

    override fun clearFlags(types: Int) = window.insetsController!!.show(types)

    override fun resetFlags() {
        // Hidden bars then reappear briefly on an edge swipe and hide again by themselves.
        window.insetsController!!.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

/** Android 15 and later. */
class WindowControllerApi35(window: Window, helper: WindowInsetsHelper) : WindowControllerApi30(window, helper)

/** Before Android 11: the decor view's system UI visibility flags. */
@Suppress("DEPRECATION")
open class WindowControllerLegacy(private val window: Window, private val helper: WindowInsetsHelper) : WindowController {
    /** WindowInsets.Type's status bars (1) and navigation bars (2), which exist only from Android 11. */
    private fun visibilityFlags(types: Int): Int {
        var flags = 0
        // Example: types 3 gives FULLSCREEN | HIDE_NAVIGATION; bits other than 1 and 2 add
        // nothing.
        if (types and 1 != 0) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN
        if (types and 2 != 0) flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        return flags
    }

    override fun setFlags(types: Int) {
        // OR keeps flags set earlier, IMMERSIVE_STICKY from resetFlags among them.
        helper.decorView.systemUiVisibility = helper.decorView.systemUiVisibility or visibilityFlags(types)
    }

    override fun clearFlags(types: Int) {
        // Clears only the flags for these types and keeps the rest, IMMERSIVE_STICKY included.
        helper.decorView.systemUiVisibility = helper.decorView.systemUiVisibility and visibilityFlags(types).inv()
    }

    override fun resetFlags() {
        // IMMERSIVE_STICKY has an effect only together with FULLSCREEN or HIDE_NAVIGATION, which
        // setFlags adds.
        helper.decorView.systemUiVisibility = helper.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

/** Android 8 to 10. */
class WindowControllerApi26(window: Window, helper: WindowInsetsHelper) : WindowControllerLegacy(window, helper)
