/*
 * Switches the OTP screen to its access-code entry panel when tapped. It restarts the fragment's
 * countdown and, after the first login attempt, offers a back button.
 */
package com.meltevia.loadcell.Otp.view

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

internal class AccessCodeLoginClickListener(private val fragment: OtpPhoneFragment) : View.OnClickListener {

    override fun onClick(it: View?) {
        // cancelTimers runs before countDownTimer.start(), so the fragment's timers are stopped
        // before the countdown for this panel begins.
        fragment.cancelTimers()
        fragment.cardAllowed=false
        fragment.countDownTimer?.start()
        fragment.activity!!.findViewById<TextView>(R.id.toolbar_heading).text=fragment.getString(R.string.access_code_header)
        fragment.requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility=View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.login_view).visibility=View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility=View.GONE
        fragment.requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility=View.GONE
        // Of the five panels only access_code_view stays visible; focus and the soft keyboard then
        // go to its field.
        fragment.requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility=View.VISIBLE
        fragment.requireView().findViewById<EditText>(R.id.access_code).requestFocus()
        fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        // The back button appears only when loginCount is above 1, and its tap calls setUI to
        // rebuild the login screen.
        if(fragment.loginCount>1) {
            (fragment.activity!! as MainActivity).showBackBtn()
            fragment.activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
                fragment.setUI()
            }
        }
    }
}
