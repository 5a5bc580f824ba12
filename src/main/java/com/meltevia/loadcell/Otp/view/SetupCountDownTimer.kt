/*
 * Runs a repeating countdown that does periodic housekeeping for an OtpPhoneFragment. Each tick
 * reads the fragment's stored timestamps and, once an interval has passed or the stored difference
 * is zero, saves the current time and starts the task, including a Pi update check and a status
 * capture. When the countdown finishes, it restarts the timer the fragment holds.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer

import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.nueecore.Utils.services.FileHandler

import java.util.Date

import org.jetbrains.anko.doAsync

import timber.log.Timber

internal class SetupCountDownTimer(private val fragment: OtpPhoneFragment,
                                   millisInFuture: Long,
                                   countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Any exception skips the rest of this tick, including a null context at the `!!` calls
        // when the fragment is detached.
        try {
            val date = Date()
            val time = fragment.dateFormat.format(date)
            // Whole seconds left, truncated. For example, 61500 ms gives 61.
            val strSec = String.format("%02d", millisUntilFinished / 1000)
            val sec = strSec.toInt()
            val dateOnly = fragment.onlyDateFormat.format(date)
            val tabConfig = fragment.sp.getString("tab_config")
            val dateRestarted = fragment.sp.getString("date_restarted")
            // Scheduled device reboot, logged before restarting
            if (CommonUtil.rebootCheck(tabConfig, dateRestarted, dateOnly)) {
                // This fires only during hour 3, on a tick with exactly 60 seconds remaining.
                if (fragment.hourFormat.format(date).toInt() == 3 && sec == 60) {
                    // Today's date is saved before rebooting and passed to rebootCheck on later
                    // ticks.
                    fragment.sp.addString("date_restarted", dateOnly)
                    val fh = FileHandler()
                    fh.appendLogs("APP_REBOOT", "IMEI^" + fragment.sp.getString("imei") + "|RESTART_AT^" + CommonUtil.getTimeStampinString())
                    MyApplication.getInstance().rebootDevice()
                }
            }
            val bannerTime = CommonUtil.getTimeDifference(fragment.context!!, "banner_timer")
            val piCheckTime = CommonUtil.getTimeDifference(fragment.context!!, "pi_timer")
            val statusCheckTimer = CommonUtil.getTimeDifference(fragment.context!!, "tab_status_timer")
            if (bannerTime == 0L || bannerTime > 300000) {
                fragment.sp.addString("banner_timer", time)
                doAsync {
                }
            }
            // The Pi check runs at most once per 300000 ms, and only when under 180 seconds
            // remain.
            if (piCheckTime == 0L || (piCheckTime > 300000 && sec < 180)) {
                fragment.sp.addString("pi_timer", time)
                Timber.d("Pi Network check started")
                fragment.checkforPiUpdate()

            }

            if (statusCheckTimer == 0L || statusCheckTimer > 120000) {
                // The timestamp is saved before the async work starts, so later ticks wait 120000
                // ms instead of launching duplicate captures.
                fragment.sp.addString("tab_status_timer", time)
                doAsync {
                    try {
                        Timber.d("setupTimer call statuscapture")
                        val statusData = fragment.getBatteryStatus()
                        Timber.d("battery status :%s", statusData)
                        fragment.setupModel.getStatusCapture(statusData.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFinish() {
        if (fragment.getImagesList().size != 0) fragment.setBanner(true)
        fragment.setupTimerStarted = true
        // The timer in setupTimer is restarted only if it is non-null.
        fragment.setupTimer?.start()
    }
}
