/*
 * Hosts one SyncAdapter shared by every instance of this service, created lazily under a lock, and
 * hands that adapter's binder to whoever binds.
 */
package com.meltevia.loadcell.SyncAdapter

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder

class SyncService : Service() {
    internal var countDownTimer: CountDownTimer? = null

    override fun onCreate() {
        // The lock keeps two concurrent onCreate calls from building two adapters.
        synchronized(sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = SyncAdapter(applicationContext, true)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return sSyncAdapter!!.getSyncAdapterBinder()
    }

    companion object {

        private var sSyncAdapter: SyncAdapter? = null
        private val sSyncAdapterLock = Any()
    }
}
