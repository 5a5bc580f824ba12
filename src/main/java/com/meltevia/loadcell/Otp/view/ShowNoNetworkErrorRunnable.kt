/*
 * Used by ResetMpinSetupFragment to report a failed MPIN setup. run stops the fragment's timers,
 * hides the keyboard and fills the activity's error page with msg. An anonymous 3000 ms countdown
 * then updates the timer text each second; when it finishes, it hides the page and replaces the
 * screen with a new OtpPhoneFragment.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Setting the MPIN failed: shows the message on the error page for 3 s, then goes back to login.
 */
class ShowNoNetworkErrorRunnable(private val fragment: ResetMpinSetupFragment, private val msg: String) : Runnable {
    override fun run() {
        val activity = fragment.activity!! as MainActivity
        fragment.cancelTimers()
        fragment.imm.hideSoftInputFromWindow(fragment.requireView().windowToken, 0)
        activity.showError()
        activity.findViewById<ImageView>(R.id.error_img).background =
            fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
        activity.findViewById<TextView>(R.id.error_text1).text = msg
        activity.findViewById<TextView>(R.id.error_text2).text = ""
        activity.findViewById<Button>(R.id.error_tryagain).visibility = View.INVISIBLE
        // This timer is not stored anywhere, so nothing can cancel it once it starts; it always
        // runs to onFinish.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                activity.findViewById<TextView>(R.id.error_timer).text =
                    "Resetting in 00: " + String.format("%02d", millisUntilFinished / 1000)
            }

            override fun onFinish() {
                activity.hideError()
                // A fresh OtpPhoneFragment replaces the current screen, so the reset flow starts
                // over from login.
                activity.fragmentReplace(OtpPhoneFragment())
            }
        }.start()
    }
}
