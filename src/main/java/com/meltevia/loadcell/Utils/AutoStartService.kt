/*
 * Relaunches MainActivity about ten seconds after the service is first started, if the stored
 * "app_status" flag is true. onCreate prepares the preferences and the timer, onStartCommand
 * starts the timer only while the "service_started" flag is unset, and onFinish launches the
 * activity.
 */
package com.meltevia.loadcell.Utils

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log

import com.meltevia.loadcell.MainActivity

import timber.log.Timber

class AutoStartService : Service() {
    internal var countDownTimer: CountDownTimer? = null
    lateinit var sp: SharedPreferenceHelper

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        try {
            sp =
                (SharedPreferenceHelper("Load_cell_data", applicationContext))
            // Runs ten seconds in total and ticks every second; the ticks only log the time left.
            countDownTimer = object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    Timber.d("autostartapp - timer %s", millisUntilFinished)
                }

                override fun onFinish() {
                    Timber.d("autostartapp - starting intent-%s", sp.getBoolean("app_status"))
                    if (sp.getBoolean("app_status")) {
                        val intent = Intent(this@AutoStartService.application, MainActivity::class.java)
                        // NEW_TASK is required to start an activity from a service context, and
                        // CLEAR_TASK drops any activities already in that task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        this@AutoStartService.startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            Log.d("autostartapp", "service timer started" + sp.getBoolean("service_started"))
            // Once the flag is stored as true, later start commands skip the timer in this class.
            if (!sp.getBoolean("service_started")) {
                sp.addBoolean("service_started", true)
                countDownTimer!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        Log.d("autostartapp", "service timer destroyed")
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        super.onDestroy()
    }
}
