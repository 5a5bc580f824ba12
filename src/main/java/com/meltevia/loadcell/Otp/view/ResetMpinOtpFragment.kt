/*
 * Drives the OTP step of an MPIN reset on the shared OTP layout. initVariables sets up
 * preferences, the keyboard service and OtpModel, wires the resend and back buttons, starts a 60 s
 * countdown and finally asks OtpModel to send the OTP. OtpModel answers through
 * updateMPINOtpResponse, which keeps the expected code in otpValue. The text watcher compares each
 * 4-character entry with otpValue locally, so a code typed before that answer arrives counts as
 * wrong. countDownTimer is cancelled on success, in toLogin and in onDestroyView.
 */
package com.meltevia.loadcell.Otp.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * The OTP step of an MPIN reset: an OTP is sent to the user's number; the right one opens
 * ResetMpinSetupFragment. 60 s without it, or back, return to login.
 */
class ResetMpinOtpFragment : BaseFragment(), OtpPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    private lateinit var otpModel: OtpModel
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays empty until updateMPINOtpResponse stores the OTP the server sent; while it is empty,
     * no entry can match.
     */
    private var otpValue = ""

    override fun setLayoutId(): Int = R.layout.fragment_otp

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val phone = sp.getString("user_phone")
        // Records the current page under PAGE in the shared preferences.
        sp.addString("PAGE", "RESET_MPIN_OTP")
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Reset MPIN"
        (activity!! as MainActivity).showBackBtn()
        EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_PAGE_LOADED, hashMapOf())
        view.findViewById<View>(R.id.pin_layout).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.pin_msg).text = "Enter the OTP sent to $phone"
        val otp = view.findViewById<EditText>(R.id.otp)
        val resend = view.findViewById<Button>(R.id.resendOtp)
        resend.isEnabled = true
        // Each resend sends a new request, and its answer overwrites otpValue, so only the latest
        // OTP is accepted.
        resend.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_RESEND_BUTTON_PRESSED, hashMapOf())
            otpModel.sendMpinOtp(phone, "mpin_reset_otp")
        }
        // The 60000 ms countdown ticks every 1000 ms and starts here, before the first OTP is even
        // requested at the end of initVariables.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For example, 45000 ms left shows "00:45 sec left".
                view.findViewById<TextView>(R.id.timer).text = "00:" + String.format("%02d", millisUntilFinished / 1000) + " sec left"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.RESET_MPIN_TIMEOUT, hashMapOf())
                toLogin()
            }
        }.start()
        // back_btn belongs to the activity, so this listener replaces whatever click handler an
        // earlier screen set on it.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_BACK_PRESSED, hashMapOf())
            toLogin()
        }
        otp.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only a full 4-character entry is checked. Clearing the field after a miss
                // produces length 0 and returns here, so the clear does not count as another wrong
                // entry.
                if (s.toString().length != 4) return
                EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_ENTERED, hashMapOf())
                // The isNotEmpty check means a 4-digit entry made before any OTP has arrived goes
                // to the incorrect branch.
                if (otpValue.isNotEmpty() && s.toString() == otpValue) {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_CORRECT, hashMapOf())
                    countDownTimer?.cancel()
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    (activity!! as MainActivity).fragmentReplace(ResetMpinSetupFragment())
                } else {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_INCORRECT, hashMapOf())
                    otp.setText("")
                    // The red tint is only set here; nothing in this class sets it back.
                    otp.backgroundTintList = ColorStateList.valueOf(Color.RED)
                    Toast.makeText(context!!, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()
                }
            }
        })
        otp.requestFocus()
        // The OTP is requested last, after the watcher and timer are in place.
        otpModel.sendMpinOtp(phone, "mpin_reset_otp")
    }

    private fun toLogin() {
        countDownTimer?.cancel()
        (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
    }

    /** result true with the OTP sent to the user as mpin_otp. */
    override fun updateMPINOtpResponse(response: JSONObject) {
        // Both conditions must hold. For example, result true with an empty mpin_otp goes to
        // handleMPINOtpError, and otpValue keeps its old value.
        if (response.optBoolean("result") && response.optString("mpin_otp").isNotEmpty()) {
            otpValue = response.optString("mpin_otp")
        } else {
            handleMPINOtpError()
        }
    }

    override fun handleMPINOtpError() {
        // The toast is posted to the UI thread; if the fragment is detached, activity is null and
        // nothing is shown.
        activity?.runOnUiThread {
            Toast.makeText(context, "Unable to verify mobile number", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Cancelling here stops onFinish from calling toLogin, and its activity!!, after the view is
     * gone.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * The remaining OtpPresenter callbacks have empty bodies here, so calls to them do nothing.
     */
    override fun updateOtpResponse(response: JSONObject) {}
    override fun handleOtpError() {}
    override fun updateSubmitMPINResponse(response: JSONObject) {}
    override fun handleSubmitMPINError() {}
    override fun updateIvrOtpResponse(res: JSONObject) {}
    override fun handleIvrError() {}
    override fun handleRefillOtpError() {}
    override fun updateRefillOtpResponse(response: JSONObject) {}
    override fun updateGetAccessCodeData(response: JSONObject) {}
    override fun updateVipCardResponse(res: String?) {}
    override fun handleAccessCodeDataError() {}
    override fun handleVipCardError() {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
