// Stand-in for the Athena analytics SDK's install-referrer task: there is no referrer service to
// ask here, so it records that it ran for the app id.
package com.transsion.athena.attribution

import android.content.Context
import unnamed.Tracker

class ReferrerTask(private val context: Context, private val appId: Int) : Runnable {
    override fun run() {
        Tracker.track("referrer requested for app $appId")
    }
}
