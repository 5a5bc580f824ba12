/*
 * Shows the error page for an invalid or expired access code and logs that event. It then counts
 * down 3 seconds and resets the access-code panel for a new attempt. The countdown is kept in the
 * fragment's timedOutTimer. On finish it clears accessCode, cancels the fragment's timers and
 * restarts countDownTimer.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger

internal class ShowAccessCodeFailedRunnable(
    private val fragment: OtpPhoneFragment
) : Runnable {
    override fun run() {
        // The keyboard is hidden and the error page shown before its texts and images are set.
        fragment.imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)
        (fragment.activity!! as MainActivity).showError()
        fragment.hideNavigation()

        // Send event.
        EventLogger.addEvent(fragment.context!!, Event.ACCESS_CODE_INVALID_OR_EXPIRED, HashMap())

        // Show error page.
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =
            "Invalid/Expired Access Code"
        // Only error_text1 and the countdown text are visible. The second text and the try-again
        // button are hidden but keep their space, so the user cannot act until the reset.
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.visibility =
            View.VISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility =
            View.INVISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility =
            View.INVISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility =
            View.VISIBLE
        fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background =
            fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)

        // Show time out.
        fragment.timedOutTimer =
            object : CountDownTimer(3000, 1000) {
                // Ticks come about once a second over 3000 ms; 2400 ms left gives 2400 / 1000 = 2,
                // formatted as "02" and shown as "Resetting in 00: 02".
                override fun onTick(millisUntilFinished: Long) {
                    val timeOutText = String.format("%02d", (millisUntilFinished / 1000))
                    fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text =
                        "Resetting in 00: $timeOutText"
                }

                // The field and accessCode are both cleared, so the next attempt starts empty.
                override fun onFinish() {
                    // Reset access code page.
                    fragment.view!!.findViewById<EditText>(R.id.access_code).requestFocus()
                    fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    fragment.view!!.findViewById<EditText>(
                        R.id.access_code
                    ).text.clear()
                    fragment.accessCode = ""
                    // Timers are cancelled before countDownTimer restarts, and the verify button
                    // is re-enabled with its green border.
                    fragment.cancelTimers()
                    fragment.view!!.findViewById<CircularProgressButton>(
                        R.id.submitAccessCode
                    ).text =
                        "Verify"
                    fragment.view!!.findViewById<CircularProgressButton>(
                        R.id.submitAccessCode
                    ).background =
                        fragment.resources.getDrawable(
                            R.drawable.button_border_green,
                            null
                        )
                    fragment.view!!.findViewById<CircularProgressButton>(
                        R.id.submitAccessCode
                    ).isEnabled =
                        true

                    fragment.countDownTimer?.start()

                    (fragment.activity!! as MainActivity).hideError()
                    // The back button returns only from the second login on, and its tap calls
                    // setUI.
                    if( fragment.loginCount > 1 ) {
                        // Show back button.
                        (fragment.activity!! as MainActivity).showBackBtn()
                        fragment.activity!!.findViewById<Button>(R.id.back_btn)
                            .setOnClickListener { fragment.setUI() }
                    }
                }
            }.start()
    }
}
