/*
 * A modal dialog that can't be cancelled, whose custom view draws an arc with a Paint and turns it
 * with a ValueAnimator. Each show switches the ring to the open arc and restarts the animation.
 * reset only rewinds the angle, and duration is read again each time start runs.
 */
package unnamed

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** A dialog with a small drawn progress ring, an open arc that spins or a closed ring, and a label. */
class LoadingDialog(context: Context) : Dialog(context) {
    /** Seconds one turn of the ring takes. */
    var duration = 1
    var text: String? = null
    /** Whether the ring spins after [reset]; false draws it closed. */
    var drawDynamic = false
    val progressView = ProgressView(context)
    val textView = TextView(context)
    val animator: Animatable get() = progressView

    init {
        setCancelable(false)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(48, 48, 48, 48)
        // 96 by 96 pixels with 48 px padding, not scaled for screen density.
        layout.addView(progressView, LinearLayout.LayoutParams(96, 96))
        textView.visibility = View.GONE
        layout.addView(textView)
        setContentView(layout)
        // Runs on every show, so a dialog that is hidden and shown again spins again. start first
        // cancels any animator still running.
        setOnShowListener {
            progressView.setDrawDynamic(true)
            animator.start()
        }
    }

    /** Puts the ring back at its start. */
    fun reset() {
        // While the ring spins, the next animation frame overwrites this angle, so reset shows
        // only when the ring is stopped.
        progressView.angle = 0f
        progressView.invalidate()
    }

    inner class ProgressView(context: Context) : View(context), Animatable {
        var angle = 0f
        private var dynamic = true
        private var spin: ValueAnimator? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 8f
            color = Color.DKGRAY
        }

        fun setDrawDynamic(dynamic: Boolean) {
            this.dynamic = dynamic
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // Inset by half the 8 px stroke so the ring isn't clipped at the view's edges.
            val bounds = RectF(4f, 4f, width - 4f, height - 4f)
            // angle is where the arc starts, in degrees clockwise from three o'clock. The dynamic
            // ring sweeps 270°, leaving a quarter gap; otherwise a full circle is drawn.
            canvas.drawArc(bounds, angle, if (dynamic) 270f else 360f, false, paint)
        }

        override fun start() {
            stop()
            spin = ValueAnimator.ofFloat(0f, 360f).apply {
                // Seconds to milliseconds: with the default of 1, one turn takes 1000 ms.
                duration = this@LoadingDialog.duration * 1000L
                // Repeats until stop; cancelling leaves angle wherever it was.
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    angle = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        override fun stop() {
            spin?.cancel()
            spin = null
        }

        override fun isRunning() = spin != null
    }
}
