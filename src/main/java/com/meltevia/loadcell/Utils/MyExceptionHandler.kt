/*
 * Used as a thread's uncaught-exception handler: it appends one crash line to the app's logs,
 * starts SplashActivity in a fresh task and then kills the current process.
 */
package com.meltevia.loadcell.Utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.meltevia.loadcell.Activities.SplashActivity
import com.meltevia.nueecore.Utils.services.FileHandler

/**
 * Logs an uncaught exception and starts the app again from the splash screen, so the kiosk
 * never stays on a crashed screen.
 */
class MyExceptionHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        throwable.printStackTrace()
        val sp = SharedPreferenceHelper("Load_cell_data", activity.applicationContext)
        // Fields are written as name^value joined by |, with the stack trace's newlines replaced
        // by spaces so the whole crash fits on one log line.
        FileHandler().appendLogs(
            "APP_CRASH", "IMEI^" + sp.getString("imei") + "|THREAD^" + thread.name +
                    "|ERROR^" + Log.getStackTraceString(throwable).replace("\n", " ") +
                    "|CRASHED_AT^" + CommonUtil.getTimeStampinString()
        )
        val intent = Intent(activity.applicationContext, SplashActivity::class.java)
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the crashed activities from the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.applicationContext.startActivity(intent)
        activity.finish()
        // Killed last, after the restart has been requested, so the new start does not share the
        // crashed process's state.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
