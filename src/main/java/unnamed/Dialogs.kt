/*
 * An AlertDialog subclass with a chaining builder that sets everything on one dialog instance.
 * Also the retry button, which resets X5_Activity's dialog state and starts its speed test again
 * with the same latch.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import java.util.concurrent.CountDownLatch
import prod.apptest.com.activity.X5_Activity

/** The app's alert dialog. */
class AppDialog(context: Context) : AlertDialog(context)

/** Builds an [AppDialog]. */
class AppDialogBuilder(context: Context) {
    private val dialog = AppDialog(context)

    fun setIcon(iconId: Int) = apply { dialog.setIcon(iconId) }

    fun setTitle(title: CharSequence) = apply { dialog.setTitle(title) }

    fun setMessage(message: CharSequence) = apply { dialog.setMessage(message) }

    fun setCancelable(cancelable: Boolean) = apply { dialog.setCancelable(cancelable) }

    fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener) = apply {
        // The text is looked up through the dialog's context at the time of the call.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, dialog.context.getText(textId), listener)
    }

    /**
     * Every call returns the same instance, so calling build twice still gives one dialog.
     */
    fun build() = dialog
}

/** The retry dialog's button (id 1): closes it and runs the speed test again. */
class RetryClickListener(private val activity: X5_Activity, private val latch: CountDownLatch, private val id: Byte) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Both fields are cleared before the test restarts, and the loading dialog is shown in the
        // retry dialog's place.
        activity.dialog = null
        activity.mRetryDialogShown = false
        activity.loadingDialog.show()
        // The same latch is passed on, so the new run waits on it just as the first run did.
        activity.runSpeedTest(latch)
    }
}
