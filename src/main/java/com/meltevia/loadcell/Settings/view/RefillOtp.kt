/*
 * Asks OtpModel to send an OTP to the stored refill_agent_phone and checks what the agent types
 * against the otp value from the reply. A 60 s countdown starts at once; its end, like the toolbar
 * back button, calls back, which returns to RefillPhoneFragment. The text watcher acts only when
 * exactly 4 characters are typed. A match cancels the countdown and opens MachineSettings;
 * anything else clears the field, tints it red and shows a toast. Resend repeats the request, and
 * each accepted reply replaces the expected code and stores refill_id.
 */
package com.meltevia.loadcell.Settings.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * The refill agent's OTP: an OTP is sent to refill_agent_phone; the right one opens the agent's
 * page (MachineSettings), a wrong one is refused. 60 s without it, or back, return to the agent's
 * number.
 */
class RefillOtp : BaseFragment(), OtpPresenter {
    lateinit var sp: SharedPreferenceHelper
    private lateinit var otpModel: OtpModel
    private var countDownTimer: CountDownTimer? = null
    /**
     * Empty until an accepted reply arrives, and the check requires it to be non-empty, so any 4
     * digits typed before then are refused.
     */
    private var otpValue = ""

    override fun setLayoutId(): Int = R.layout.fragment_otp

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val phone = sp.getString("refill_agent_phone")
        sp.addString("PAGE", "REFILL_OTP")
        EventLogger.addEvent(context!!, Event.REFILL_OTP_PAGE_LOADED, hashMapOf())
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.refill_otp_fragment_heading)
        (activity!! as MainActivity).showBackBtn()
        view.findViewById<View>(R.id.pin_layout).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.pin_msg).text = "Enter the OTP sent to $phone"
        val resend = view.findViewById<Button>(R.id.resendOtp)
        resend.isEnabled = true
        // A later accepted reply overwrites otpValue, so only the code from the most recent one
        // matches.
        resend.setOnClickListener { otpModel.sendRefillOtpRequest(phone) }
        val otp = view.findViewById<EditText>(R.id.otp)
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are padded to two digits, e.g. 9500 ms left shows 00:09 sec left.
                view.findViewById<TextView>(R.id.timer).text = "00:" + String.format("%02d", millisUntilFinished / 1000) + " sec left"
            }

            override fun onFinish() = back()
        }.start()
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener { back() }
        otp.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Shorter or longer input is ignored, so the check runs only when the entry
                // reaches exactly 4 characters.
                if (s.toString().length != 4) return
                if (otpValue.isNotEmpty() && s.toString() == otpValue) {
                    countDownTimer?.cancel()
                    (activity!! as MainActivity).fragmentReplace(MachineSettings())
                } else {
                    // Clearing the field fires afterTextChanged again with length 0, which returns
                    // at the length check.
                    otp.setText("")
                    otp.backgroundTintList = ColorStateList.valueOf(Color.RED)
                    Toast.makeText(context!!, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()
                }
            }
        })
        otp.requestFocus()
        // The first request is sent on opening, after the countdown has started, so the agent's 60
        // s include the time the OTP takes to arrive.
        otpModel.sendRefillOtpRequest(phone)
    }

    private fun back() {
        // Cancelled first so the countdown cannot call back again after the screen is replaced.
        countDownTimer?.cancel()
        (activity!! as MainActivity).fragmentReplace(RefillPhoneFragment())
    }

    /** result true with the OTP sent to the agent as otp, and the refill's refill_id. */
    override fun updateRefillOtpResponse(response: JSONObject) {
        // Both conditions must hold. A true result with an empty otp counts as a failure and
        // leaves any earlier expected code in place.
        if (response.optBoolean("result") && response.optString("otp").isNotEmpty()) {
            otpValue = response.optString("otp")
            // A missing refill_id is stored as an empty string, since optString returns that for
            // an absent key.
            sp.addString("refill_id", response.optString("refill_id"))
        } else {
            handleRefillOtpError()
        }
    }

    override fun handleRefillOtpError() {
        // Run through runOnUiThread so the toast works whichever thread delivers the reply;
        // nothing is shown if the fragment has no activity.
        activity?.runOnUiThread {
            Toast.makeText(context, "Unable to send the OTP to the agent", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroyView() {
        // Stops the countdown so onFinish cannot navigate after the view is destroyed.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    override fun updateOtpResponse(response: JSONObject) {}
    override fun handleOtpError() {}
    override fun updateSubmitMPINResponse(response: JSONObject) {}
    override fun handleSubmitMPINError() {}
    override fun updateIvrOtpResponse(res: JSONObject) {}
    override fun handleIvrError() {}
    override fun updateMPINOtpResponse(response: JSONObject) {}
    override fun handleMPINOtpError() {}
    override fun updateGetAccessCodeData(response: JSONObject) {}
    override fun updateVipCardResponse(res: String?) {}
    override fun handleAccessCodeDataError() {}
    override fun handleVipCardError() {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
