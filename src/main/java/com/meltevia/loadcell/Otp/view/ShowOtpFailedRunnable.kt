/*
 * Runs on OtpPhoneFragment when a phone number check fails. It hides the keyboard, shows the
 * activity's error page, hides navigation and fills in the texts, with the wording chosen by
 * userDisabled. The countdown and the reset that follows live in OtpFailedTimer, which is started
 * here and kept in fragment.timedOutTimer.
 */
package com.meltevia.loadcell.Otp.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * Shows the failed-login error page, then after a 3 second countdown (OtpFailedTimer) resets the
 * phone number entry. A disabled user is told so.
 */
internal class ShowOtpFailedRunnable(private val fragment: OtpPhoneFragment, private val userDisabled: Boolean) : Runnable {
    override fun run() {
        fragment.imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)
        (fragment.activity!! as MainActivity).showError()
        fragment.hideNavigation()
        // When userDisabled is true, the disabled-account wording is shown; when it is false, the
        // generic verification failure is shown.
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =
            if (userDisabled) "Your account is disabled" else "Unable to verify mobile number"
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.text =
            if (userDisabled) "Please contact customer support" else "Please try again"
        // error_text2 is made visible explicitly because ShowAccessCodeFailedRunnable hides it on
        // the same shared page.
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background =
            fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
        // CountDownTimer.start() returns the timer itself, so timedOutTimer holds the running
        // OtpFailedTimer.
        fragment.timedOutTimer = OtpFailedTimer(fragment, 3000, 1000).start()
    }
}
