// Stand-in for the OpenInstall install-attribution service, which this project cannot reach: it
// starts nothing and answers every install query with no install data.
package com.fm.openinstall

import android.content.Context
import android.util.Log

/** Receives what an install query found. */
interface InstallCallback {
    fun onInstall(data: Map<String, String>)
}

object OpenInstall {
    fun preInit(context: Context) {
        Log.i("OpenInstall", "preInit (stand-in)")
    }

    fun init(context: Context) {
        Log.i("OpenInstall", "init (stand-in)")
    }

    fun getInstall(callback: InstallCallback) {
        callback.onInstall(emptyMap())
    }
}
