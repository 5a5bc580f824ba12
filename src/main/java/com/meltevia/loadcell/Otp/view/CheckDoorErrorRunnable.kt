/*
 * Runs for an OtpFragment. It switches MainActivity to its error page with a fixed message and
 * image, hides the try-again button, the timer text and the OTP progress, and starts a 2 s
 * countdown stored in the fragment's ErrorTimer. When the countdown ends, the error page is
 * hidden, the OTP field is cleared and tinted red, and the back button is shown so the user can
 * enter the OTP again.
 */
package com.meltevia.loadcell.Otp.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import kotlinx.android.synthetic.main.fragment_otp.view.otp
import kotlinx.android.synthetic.main.fragment_otp.view.otp_progress

/**
 * The OTP was right but the transaction or the wallet balance never arrived: shows the error page
 * for 2 s, then lets the user try the OTP again.
 */
class CheckDoorErrorRunnable(private val fragment: OtpFragment) : Runnable {
    override fun run() {
        // Throws if the fragment has no activity when this runs.
        val activity = fragment.activity!! as MainActivity
        activity.showError()
        activity.findViewById<ImageView>(R.id.error_img).background =
            fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
        activity.findViewById<TextView>(R.id.error_text1).text = "Unable to start your transaction"
        activity.findViewById<TextView>(R.id.error_text2).text = "Please try again"
        activity.findViewById<Button>(R.id.error_tryagain).visibility = View.INVISIBLE
        // The timer text is cleared because this page shows no countdown.
        activity.findViewById<TextView>(R.id.error_timer).text = ""
        fragment.requireView().otp_progress.visibility = View.GONE
        // 2000 ms with an empty onTick, so only onFinish acts, about 2 s later. The timer is
        // stored in the fragment's ErrorTimer field.
        fragment.ErrorTimer = object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                activity.hideError()
                fragment.requireView().otp.setText("")
                fragment.requireView().otp.backgroundTintList = ColorStateList.valueOf(Color.RED)
                activity.showBackBtn()
            }
        }.start()
    }
}
