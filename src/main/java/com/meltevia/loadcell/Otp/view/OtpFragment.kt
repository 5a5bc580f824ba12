/*
 * Runs the phone OTP verification screen. On setup it reads the expected PIN, user type and
 * auto-verify flag from shared preferences, starts a 60-second expiry countdown and shows the PIN
 * field. Whenever the field holds four characters, otpCheck compares the typed value with the
 * expected PIN; a match leads through otpTrue to MpinSetupFragment once the transaction values are
 * in preferences, and otpCheckCount polls for them if they are not. CountDownTimer fields drive
 * expiry, resend lockout and that polling, and cancelTimers runs before each fragment replacement
 * so no timer fires against a replaced view. Presenter callbacks from OtpModel refresh the
 * expected PIN or raise IVR and error dialogs.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_otp.view.*
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class OtpFragment : BaseFragment(), OtpPresenter {

    /**
     * Main 60-second expiry timer. Its onTick also stores the remaining time in otpMillisFinished
     * and can start auto-verification.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var timedOutTimer: CountDownTimer? = null
    internal var otpCheckCountdowntimer: CountDownTimer? = null
    internal var resendOtpTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null
    internal var ErrorTimer: CountDownTimer? = null
    /**
     * Remaining milliseconds of the expiry timer at its last tick, used by otpCheckCount as its
     * own duration. If the PIN matches with 42 seconds left, polling runs for about 42000 ms and
     * ends near the point where expiry would have.
     */
    private var otpMillisFinished: Long = 0
    private lateinit var otpModel: OtpModel
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    private lateinit var phone: String
    /**
     * Expected PIN. It stays empty until the end of initVariables reads "mpin", and
     * updateMPINOtpResponse replaces it with mpin_otp from the server.
     */
    private var otpValue: String = ""
    private var userType: String = ""
    private var autoVerify: String = ""
    /**
     * Last text in the PIN field. It is kept so updateMPINOtpResponse can check what was already
     * typed against a newly received PIN.
     */
    private var userotp = ""
    lateinit var speakerbox: Speakerbox
    /**
     * Main-looper handler that only posts the delayed auto-verify runnable. onDestroyView clears
     * its queue so that runnable cannot run after the view is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Last IVR dialog built. It is null until updateIvrOtpResponse or handleIvrError creates one.
     */
    internal var alertCreate: AlertDialog? = null

    /**
     * Besides returning the layout, creates the Speakerbox that openOTP uses. The fragment must be
     * attached, because activity!! throws otherwise.
     */
    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_otp
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")
        // Resets the initTxn flag before initTxn starts. The readiness checks in otpCheck and
        // otpCheckCount then see false until something stores true again.
        sp.addString("PAGE","OTP")
        sp.addBoolean("initTxn", false)
        initTxn()
        hideNavigation()

        (activity!! as MainActivity).showBackBtn()

        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        activity!!.toolbar_wrap.visibility = View.VISIBLE
        activity!!.toolbar_heading.visibility = View.VISIBLE
        activity!!.toolbar_heading.text = "Mobile Verification"
        activity!!.cart_card.visibility = View.GONE
        activity!!.logo.visibility = View.GONE

        requireView().submitRefill.visibility = View.GONE

        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        EventLogger.addEvent(context!!, Event.OTP_PAGE_LOADED, HashMap())
        // Ticks once per second. With 30400 ms left, 30400 / 1000 = 30 formats as "30", so an old
        // user with enableAutoOtp "1" is verified halfway through the minute without typing
        // anything.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                val strSec: String = String.format("%02d", millisUntilFinished / 1000)
                if (strSec == "30" && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                requireView().timer?.text = "00:$strSec sec left"
            }

            // On expiry the user goes back to phone entry. cancelTimers runs before the
            // replacement so the resend and polling timers stop with this screen.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.OTP_TIMEOUT, HashMap())
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                cancelTimers()

                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity!! as MainActivity).hideError()
            }
        }

        // 30-second resend lockout started by each resend tap. The button shows the countdown, and
        // onFinish hands control back to enableResends.
        resendOtpTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                requireView().resendOtp.text = "RESEND PIN"
                requireView().resendOtp.background = resources.getDrawable(R.drawable.button_border_green, null)
                requireView().resendOtp.isEnabled = true
                enableResends()
            }

            override fun onTick(millisUntilFinished: Long) {
                requireView().resendOtp.isEnabled = false
                val timeLeft: String = String.format("%02d", millisUntilFinished / 1000)
                requireView().resendOtp.text = "SENDING SMS.. ( $timeLeft )"
            }

        }

        // Resend starts disabled. openOTP starts resendEnableTimer, which turns it on after five
        // seconds.
        disableResends()

        resendEnableTimer = object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                enableResends()
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }

        // Every edit resets the tint to grey, clearing the red set by a wrong entry. The check
        // runs only when the length is exactly 4, so a fifth character does not trigger it.
        requireView().otp.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().otp.backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
                userotp = requireView().otp.text.toString()
                if (userotp.length == 4) {
                    EventLogger
                        .addEvent(context!!, Event.OTP_ENTERED, HashMap())
                    otpCheck(userotp, otpValue)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // The back button stops all timers before leaving, as the expiry path does.
        activity?.back_btn?.setOnClickListener {
            EventLogger
                .addEvent(context!!, Event.OTP_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        }

        // These values are read after the watcher is installed, so a check made earlier would see
        // an empty otpValue.
        otpValue = sp.getString("mpin")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")
        openOTP()
        countDownTimer?.start()
    }

    /**
     * Stops every running countdown and any open IVR dialog. While alertCreate is still null the
     * !! throws, and the catch swallows it after all six timers have already been cancelled.
     */
    internal fun cancelTimers() {
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate!!.isShowing) {
                alertCreate?.dismiss()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the PIN entry UI on the UI thread, plays the spoken prompt and starts the five-second
     * resend unlock.
     */
    private fun openOTP() {
        activity!!.runOnUiThread {
            speakerbox.play(resources.getString(R.string.speaker_box_pin_msg2))
            activity!!.toolbar_heading.text = "Mobile Verification"
            (activity!! as MainActivity).showBackBtn()
            requireView().otp_loader.visibility = View.GONE
            requireView().resendOtp.visibility = View.VISIBLE
            requireView().pin_layout.visibility = View.VISIBLE
            requireView().pin_msg.text = "Enter the OTP sent to $phone"
            resendEnableTimer?.start()
            requireView().otp.requestFocus()
        }
    }

    /**
     * Greys out the resend button and puts OtpHandler.DisableResendsListener in place of the
     * resend action.
     */
    private fun disableResends() {
        requireView().resendOtp.setTextColor(resources.getColor(R.color.white, null))
        requireView().resendOtp.background = resources.getDrawable(R.drawable.button_border_grey, null)
        requireView().resendOtp.setOnClickListener(OtpHandler.DisableResendsListener)
    }

    /**
     * Arms the resend button. A tap disables it again, requests a new PIN with sendMpinOtp and
     * starts the 30-second lockout, whose onFinish calls back here.
     */
    private fun enableResends() {
        requireView().resendOtp.setTextColor(resources.getColor(R.color.roboto_black, null))
        requireView().resendOtp.background = resources.getDrawable(R.drawable.button_border_green, null)
        requireView().resendOtp.setOnClickListener {
            EventLogger.addEvent(context!!,
                Event.OTP_RESEND_BUTTON_PRESSED, HashMap())
            disableResends()

            otpModel.sendMpinOtp(phone, "otp")

            Toast.makeText(context!!, "Resending OTP...", Toast.LENGTH_SHORT).show()

            resendOtpTimer?.start()
        }
    }

    /**
     * Stops expiry and polling, shows the loader and hides the keyboard. It then posts
     * AutoVerifyDelayedRunnable after 2 seconds, and onDestroyView removes that post if the view
     * goes first.
     */
    private fun autoVerifyUser() {
        activity!!.runOnUiThread {
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            (activity!! as MainActivity).toolbar_wrap.visibility = View.GONE
            requireView().otp_loader.visibility = View.VISIBLE
            requireView().pin_layout.visibility = View.GONE
            requireView().auto_verify_tv.visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            EventLogger.addEvent(context!!,
                Event.OTP_AUTO_VERIFIED, HashMap())
            handler.postDelayed(AutoVerifyDelayedRunnable(this@OtpFragment), 2000)
        }
    }

    /**
     * Starts the activity's transaction setup off the main thread for the stored phone number.
     */
    private fun initTxn() {
        doAsync {
            (activity!! as MainActivity).initTransaction(phone)
        }
    }

    /**
     * Runs on the UI thread and chooses one of four outcomes from the typed PIN and the expected
     * PIN. Both the TextWatcher and updateMPINOtpResponse call it.
     */
    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread {
            val progressBar: ProgressBar = requireView().otp_progress
            progressBar.visibility = View.VISIBLE
            // A non-empty exact match. Resend is locked because the PIN is no longer needed.
            if (typedPIN != "" && pin != "" && typedPIN == pin ) {
                disableResends()
                // Proceeds only when the initTxn flag is true and both wallet_balance and
                // post_paid_threshold are non-empty. Otherwise otpCheckCount waits for them.
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    EventLogger.addEvent(context!!,
                        Event.OTP_CORRECT, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                } else{

                    otpCheckCount()
                }
            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity!! as MainActivity).showBackBtn()
                // A wrong PIN of the same length, for example 1234 typed against 5678. The field
                // is cleared and tinted red until the next keystroke.
                EventLogger.addEvent(context!!,
                    Event.OTP_INCORRECT, HashMap())
                progressBar.visibility = View.GONE
                requireView().otp.setText("")
                requireView().otp.backgroundTintList =
                    ColorStateList.valueOf(Color.RED)
                Toast.makeText(context!!, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()
            } else if (typedPIN == "") {
                (activity!! as MainActivity).showBackBtn()
                // The typed PIN is empty, which can happen when updateMPINOtpResponse re-checks
                // before anything was typed. The field is refocused and the keyboard reopened.
                progressBar.visibility = View.GONE
                requireView().otp.setText("")
                requireView().otp.requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                // The only case left is a non-empty typed PIN whose length differs from the
                // expected one, such as 1234 while otpValue is still empty. Old users with
                // auto-verify on proceed through otpTrue, and everyone else gets the field
                // cleared.
                progressBar.visibility = View.GONE
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(context!!,
                        Event.OTP_VERIFIED_WRONG_OTP_TYPED, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    (activity!! as MainActivity).showBackBtn()
                    requireView().otp.setText("")
                    progressBar.visibility = View.GONE
                    requireView().otp.backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    /**
     * Polls every second for the same readiness condition as otpCheck, for as long as the expiry
     * timer had left. The first tick that finds it ready moves on through otpTrue; if it is still
     * not ready at the end, the door error is shown.
     */
    fun otpCheckCount() {
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }

            override fun onFinish() {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }else{
                    showCheckDoorError()
                }
            }
        }.apply { start() }
    }

    /**
     * Posts CheckDoorErrorRunnable for this fragment to the UI thread.
     */
    fun showCheckDoorError() {
        activity!!.runOnUiThread(CheckDoorErrorRunnable(this))
    }

    private fun showNoNetworkError(error: String) {
        activity!!.runOnUiThread(NoNetworkErrorRunnable(this, error))
    }

    /**
     * Hides both system bars in sticky immersive mode, so a swipe shows them only briefly. It is
     * reapplied after fragment changes.
     */
    internal fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun updateOtpResponse(response: JSONObject) {

    }

    /**
     * A true result with a non-empty mpin_otp becomes the expected PIN and is checked at once
     * against the last typed text. A false result, an empty PIN or any exception shows the same
     * verification error.
     */
    override fun updateMPINOtpResponse(response: JSONObject) {
        try {
            if(response.optBoolean("result", false)) {
                otpValue = response.optString("mpin_otp")
                if(otpValue.isNotEmpty()) {
                    otpCheck(userotp, otpValue)
                } else {
                    showNoNetworkError("Unable to verify mobile number")
                }
            } else {
                val message = response.optString("message")
                Log.d("MPIN response", message)
                showNoNetworkError("Unable to verify mobile number")
            }
        } catch(e: Exception) {
            e.printStackTrace()
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * Called on a request failure. It hides the check spinner on the UI thread before showing the
     * error.
     */
    override fun handleMPINOtpError() {
        Log.d("MPIN_OTP_ERROR", "timeout")
        activity!!.runOnUiThread {
            val progressBar: ProgressBar = requireView().otp_progress
            progressBar.visibility = View.GONE
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * Final success step. Timers stop and the keyboard closes before MpinSetupFragment replaces
     * this screen, and the bars are hidden again for the new fragment.
     */
    fun otpTrue() {
        activity!!.runOnUiThread {
            cancelTimers()
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).fragmentReplace(MpinSetupFragment())
            (activity!! as MainActivity).hideError()
        }
    }

    override fun handleOtpError() {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {
    }

    override fun handleRefillOtpError() {
    }

    /**
     * Cleanup runs before super.onDestroyView so that requireView still returns the view for
     * hiding the keyboard. Any exception is ignored so the super call always runs.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            if (alertCreate?.isShowing == true) {
                alertCreate?.dismiss()
            }
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        } catch (e: Exception) {

        }
        super.onDestroyView()
    }

    /**
     * Chooses a path from dnd_status: "active" opens a non-cancelable dialog, "inactive" runs
     * OtpHandler.UpdateIvrOtpTask in the background, and any other value goes to handleIvrError.
     * getString throws if the key is absent.
     */
    override fun updateIvrOtpResponse(res: JSONObject) {
        Log.d("IVR RESPONSE", res.toString())
        if (res.getString("dnd_status") == "active") {
            activity!!.runOnUiThread {
                try {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("You number is registered in DND. We are not able to reach you at this moment")
                    alert.setCancelable(false)
                    alert.setPositiveButton("Yes", OtpHandler.UpdateIvrYesListener(this@OtpFragment))
                    alert.setNegativeButton("Cancel", OtpHandler.UpdateIvrCancelListener(this@OtpFragment))
                    // The dialog is stored so cancelTimers and onDestroyView can dismiss it.
                    alertCreate = alert.create()
                    alertCreate?.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (res.getString("dnd_status") == "inactive") {
            doAsync(task = OtpHandler.UpdateIvrOtpTask(this))
        } else {
            handleIvrError()
        }
    }

    /**
     * Shows a non-cancelable call-failed dialog on the UI thread and stores it in alertCreate. The
     * only way out is the Ok button's OtpHandler listener.
     */
    override fun handleIvrError() {
        activity!!.runOnUiThread {
            try {
                val alert = AlertDialog.Builder(context)
                alert.setTitle("CALL FAILED")
                alert.setMessage("Unfortunately, we are not able to reach you at this moment")
                alert.setCancelable(false)
                alert.setPositiveButton("Ok", OtpHandler.HandleIvrErrorOkListener(this@OtpFragment))
                alertCreate = alert.create()
                alertCreate?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun handleAccessCodeDataError() {
    }

    override fun handleVipCardError() {
    }

    override fun updateVipCardResponse(res: String?) {
    }
}
