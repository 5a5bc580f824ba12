/*
 * A countdown timer tied to an OtpPhoneFragment that shows the remaining seconds in the
 * error_timer view on each tick and, when time runs out, returns the user to the phone number
 * entry state. On finish it clears the phone and access code fields and the fragment's matching
 * state. It cancels the fragment's timers, restores and re-enables the submit button, then starts
 * the fragment's countDownTimer and hides the error panel. If there has been more than one login,
 * it also sets up a back button.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class OtpFailedTimer(private val fragment: OtpPhoneFragment, millisInFuture: Long,
                     countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds are truncated and zero-padded to two digits, so 7400 ms gives "07"; 100
        // seconds or more would print three digits.
        val timeOutText = String.format("%02d", (millisUntilFinished / 1000))
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.text =
                "Resetting in 00: $timeOutText"
    }

    override fun onFinish() {
        // Show phone number page.
        fragment.view!!.findViewById<EditText>(R.id.phoneNo).requestFocus()
        fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        fragment.view!!.findViewById<EditText>(R.id.phoneNo).text.clear()
        fragment.view!!.findViewById<EditText>(R.id.access_code).text.clear()
        fragment.phone = ""
        fragment.accessCode = ""
        fragment.cancelTimers()
        fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).text =
                "Verify"
        fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).background =
                fragment.resources.getDrawable(R.drawable.button_border_green, null)
        fragment.view!!.findViewById<CircularProgressButton>(R.id.submitPhoneNo).isEnabled =
                true


        // Started only after cancelTimers has run, so that call cannot stop it.
        fragment.countDownTimer?.start()

        (fragment.activity!! as MainActivity).hideError()

        // The back button is shown only when loginCount is above one, and its click calls the
        // fragment's setUI.
        if( fragment.loginCount > 1 ) {
            // Show back button.
            (fragment.activity!! as MainActivity).showBackBtn()
            fragment.activity!!.findViewById<Button>(R.id.back_btn)
                    .setOnClickListener { fragment.setUI() }
        }
    }
}
