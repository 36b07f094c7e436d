// Stand-in for the toast library (not served by a registry): shows a platform Toast with the set
// layout, its text in @android:id/message, at the set gravity.
package com.hjq.toast

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

object ToastUtils {
    private lateinit var application: Application
    private var layoutId = 0
    private var gravity = 0
    private var xOffset = 0
    private var yOffset = 0

    fun init(application: Application) {
        this.application = application
    }

    fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        this.gravity = gravity
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    fun setView(layoutId: Int) {
        this.layoutId = layoutId
    }

    @Suppress("DEPRECATION")
    fun show(text: CharSequence) {
        val toast = Toast.makeText(application, text, Toast.LENGTH_SHORT)
        if (layoutId != 0) {
            val view = LayoutInflater.from(application).inflate(layoutId, null)
            view.findViewById<TextView>(android.R.id.message)?.text = text
            toast.view = view
        }
        if (gravity != 0) toast.setGravity(gravity, xOffset, yOffset)
        toast.show()
    }
}
