/*
 * Collects a new user's MPIN using two timers and OtpModel. initVariables wires the views, starts
 * the 60 s mpinTimer and points the back button at login. A valid submit cancels mpinTimer, starts
 * the 30 s submitTimer, disables the button and calls submitMPIN. The outcome, whether a reply, an
 * error or submitTimer running out, goes through showResult. showResult cancels both timers, shows
 * the error page with a message for 3 s, then opens the product list on success or
 * OtpPhoneFragment on failure. The remaining OtpPresenter callbacks are empty on this screen.
 */
package com.meltevia.loadcell.Otp.view

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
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
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * A new user's first MPIN, after the OTP: two matching 4-digit entries are sent to the controller,
 * then shopping starts. 60 s without a submit, or back, return to login; a submit has 30 s to be
 * answered. (ResetMpinSetupFragment is the same screen for a reset.)
 */
class MpinSetupFragment : BaseFragment(), OtpPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    private lateinit var otpModel: OtpModel
    /**
     * The screen timeout. Started in initVariables and cancelled once a submit is sent, so it
     * cannot fire while the reply is awaited.
     */
    private var mpinTimer: CountDownTimer? = null
    /**
     * Created in initVariables but started only by a valid submit. Its onFinish treats no answer
     * within 30 s as a failure.
     */
    private var submitTimer: CountDownTimer? = null

    override fun setLayoutId(): Int = R.layout.fragment_mpin_setup

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        sp.addString("PAGE", "MPIN_SETUP")
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Set your MPIN"
        (activity!! as MainActivity).showBackBtn()
        EventLogger.addEvent(context!!, Event.MPIN_SETUP_PAGE_LOADED, hashMapOf())
        val setup = view.findViewById<EditText>(R.id.setup_mpin)
        val confirm = view.findViewById<EditText>(R.id.confirm_mpin)
        val submit = view.findViewById<Button>(R.id.submit_mpin)
        submitTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are padded to two digits: 7400 ms left shows "Setting MPIN ( 07 sec )".
                submit.text = "Setting MPIN ( " + String.format("%02d", millisUntilFinished / 1000) + " sec )"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.SUBMIT_MPIN_TIMEOUT, hashMapOf())
                showResult("Unable to set MPIN\nTry again later", false)
            }
        }
        mpinTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 45000 ms left shows "00:45 sec left".
                view.findViewById<TextView>(R.id.mpin_time_out_tv).text =
                    "00:" + String.format("%02d", millisUntilFinished / 1000) + " sec left"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.MPIN_SETUP_TIMEOUT, hashMapOf())
                toLogin()
            }
        }.start()
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            EventLogger.addEvent(context!!, Event.MPIN_SETUP_BACK_PRESSED, hashMapOf())
            toLogin()
        }
        setup.requestFocus()
        submit.setOnClickListener {
            // Checks run in order: setup length, then confirm length, then match. A failed check
            // only moves focus or shows a toast, and nothing is sent. For example, setup 1234 with
            // confirm 1243 gives "PIN Mismatch" and focus on confirm.
            if (setup.text.length != 4) {
                setup.requestFocus()
            } else if (confirm.text.length != 4) {
                confirm.requestFocus()
            } else if (setup.text.toString() != confirm.text.toString()) {
                Toast.makeText(context!!, "PIN Mismatch", Toast.LENGTH_SHORT).show()
                confirm.requestFocus()
            } else {
                EventLogger.addEvent(context!!, Event.MPIN_SUBMIT_BUTTON_PRESSED, hashMapOf())
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                val data = JSONObject()
                // The request body is a JSON string of the stored user_phone, the entered MPIN and
                // the imei preference.
                data.put("mobile", sp.getString("user_phone"))
                data.put("mpin", setup.text.toString())
                data.put("imei", sp.getString("imei"))
                mpinTimer?.cancel()
                submitTimer?.start()
                // Disabling submit stops a second request while the first is pending. showResult
                // later replaces the screen, so the button is not re-enabled.
                submit.isEnabled = false
                otpModel.submitMPIN(data.toString(), "submit")
            }
        }
    }

    /**
     * Both timers must be cancelled before leaving, or their onFinish could fire after the screen
     * is replaced and call context!!.
     */
    private fun cancelTimers() {
        mpinTimer?.cancel()
        submitTimer?.cancel()
    }

    private fun toLogin() {
        cancelTimers()
        (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        (activity!! as MainActivity).hideError()
    }

    /** The result on the error page for 3 s; then shopping, or login again after a failure. */
    private fun showResult(msg: String, success: Boolean) {
        // Callers include model callbacks and the submit timer, so the work is moved to the UI
        // thread. Cancelling the timers first stops the other one from also producing a result.
        activity?.runOnUiThread {
            cancelTimers()
            val activity = activity!! as MainActivity
            activity.showError()
            activity.findViewById<TextView>(R.id.error_text1).text = msg
            activity.findViewById<TextView>(R.id.error_text2).text = ""
            activity.findViewById<View>(R.id.error_tryagain).visibility = View.INVISIBLE
            activity.findViewById<View>(R.id.error_img).background =
                resources.getDrawable(if (success) R.drawable.tick3 else R.drawable.empty_verification_failed, null)
            // Handler() here binds to the main looper, because this code runs inside
            // runOnUiThread. After 3000 ms it leaves for products or login.
            Handler().postDelayed({
                activity.hideError()
                activity.fragmentReplace(if (success) ProductListFragment() else OtpPhoneFragment())
            }, 3000)
        }
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
        // Only a true result counts as success. A missing or false result is treated as a failure.
        if (response.optBoolean("result")) {
            EventLogger.addEvent(context!!, Event.MPIN_SET_SUCCESSFULL, hashMapOf())
            showResult("MPIN Set Successfully\nPlease remember this MPIN for future transactions.", true)
        } else {
            EventLogger.addEvent(context!!, Event.MPIN_SET_FAILED, hashMapOf())
            showResult("Unable to set MPIN\nTry again later", false)
        }
    }

    override fun handleSubmitMPINError() {
        EventLogger.addEvent(context!!, Event.MPIN_SET_FAILED, hashMapOf())
        showResult("Unable to set MPIN\nTry again later", false)
    }

    override fun onDestroyView() {
        // Timers are cancelled so none fires after the view is destroyed.
        cancelTimers()
        super.onDestroyView()
    }

    override fun updateOtpResponse(response: JSONObject) {}
    override fun handleOtpError() {}
    override fun updateIvrOtpResponse(res: JSONObject) {}
    override fun handleIvrError() {}
    override fun updateMPINOtpResponse(response: JSONObject) {}
    override fun handleMPINOtpError() {}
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
