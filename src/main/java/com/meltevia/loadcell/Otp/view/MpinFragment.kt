/*
 * Asks for a 4-digit MPIN, compares it with the PIN stored in shared preferences and moves to the
 * product list once the PIN matches and a background transaction has stored its values.
 * initVariables wires the views, starts initTxn on a background thread and runs a 60-second
 * countdown that returns to the phone screen when it ends. Typing a fourth character calls
 * otpCheck, which either finishes at once, waits through otpCheckCount polling the preferences
 * each second, or clears the field. When the preferences hold autoVerify "1" and type "old",
 * reaching 30 seconds or a rejected entry still ends in otpTrue. Many CountDownTimer fields and
 * one main-looper Handler are shared state that cancelTimers, otpTrue and onDestroyView stop
 * before the screen is left.
 */
package com.meltevia.loadcell.Otp.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mapzen.speakerbox.Speakerbox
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

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MpinFragment : BaseFragment(),OtpPresenter {
    /**
     * Holds the whole current text of the mpin field, refreshed on every text change rather than
     * built from single keystrokes.
     */
    private var userotp: String = ""
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stored PIN from the "mpin" preference, compared by plain string equality with no hashing.
     */
    private var mpin_value: String = ""
    lateinit var sp: SharedPreferenceHelper
    private var resendOtpTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private lateinit var phone: String
    /**
     * Last remaining time reported by the page countdown; otpCheckCount uses it as its own length,
     * so with 42 s left the polling timer runs 42000 ms and ends together with the page timer.
     */
    private var otpMillisFinished: Long = 0
    private var otpModel: OtpModel? = null
    private var otpCheckCountdowntimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var mpinEnabled: Boolean = false
    private var userType = ""
    private var autoVerify = ""

    lateinit var imm: InputMethodManager
    private var mpinTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null
    private var ErrorTimer: CountDownTimer? = null
    lateinit var speakerbox: Speakerbox
    /**
     * Posts the delayed 2000 ms steps on the main thread; onDestroyView clears every pending post
     * so none of them touches a destroyed view.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun setLayoutId(): Int {
        // onDestroyView calls shutdown on this lateinit field, so it must be assigned here before
        // the view can be destroyed.
        speakerbox = Speakerbox(this.activity!!.application)
        return R.layout.fragment_mpin
    }

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        // Every later preference read and write in this class goes through this helper on the
        // "Load_cell_data" file.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")
        sp.addString("PAGE", "MPIN")
        // Reset before initTxn so the readiness checks in otpCheck and otpCheckCount fail until
        // something sets this flag back to true.
        sp.addBoolean("initTxn", false)
        // Runs in the background, so the user may type the MPIN before it completes; otpCheckCount
        // exists to wait out that gap.
        initTxn()
        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText("Mobile Verification")
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setVisibility(View.GONE)
        activity!!.findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)

        requireView().findViewById<Button>(R.id.submitRefill).setVisibility(View.GONE)
        EventLogger.addEvent(context!!, Event.MPIN_PAGE_LOADED, HashMap())
        imm.toggleSoftInput(
            InputMethodManager.SHOW_IMPLICIT, 0
        )

        // Counts 60000 ms in 1000 ms ticks; 45000 ms left formats as "45" and 5000 ms as "05", so
        // the label reads "00:05 sec left".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                var strSec = String.format("%02d", millisUntilFinished / 1000)
                // Auto-verification fires when the formatted second equals "30", only for the
                // "1"/"old" preference pair read in initVariables.
                if (strSec.equals("30") && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                var timerView = requireView().findViewById<TextView>(R.id.timer)
                if (timerView != null) {
                    timerView.setText("00:$strSec sec left")
                }
            }

            // On timeout all timers are stopped and the user goes back to OtpPhoneFragment to
            // start over.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.MPIN_TIMEOUT, HashMap())
                imm.hideSoftInputFromWindow(view!!.windowToken, 0);
                cancelTimers()
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity!! as MainActivity).hideError()

            }
        }

        this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

            // Each change clears the red error tint; the check starts only at exactly four
            // characters, so a fifth character does not check again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                this@MpinFragment.userotp = this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).text.toString()
                if (this@MpinFragment.userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.MPIN_ENTERED, HashMap())
                    otpCheck(this@MpinFragment.userotp, this@MpinFragment.mpin_value)
                }
            }
        })

        // Leaving through the back button cancels the timers first so none fires after the
        // fragment is replaced.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.MPIN_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        }

        requireView().findViewById<Button>(R.id.reset_mpin).setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_BUTTON_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(ResetMpinOtpFragment())
        }
        // The button is made visible in openMPIN but stays disabled from here on.
        requireView().findViewById<Button>(R.id.reset_mpin).setEnabled(false);


        // These preferences are read before the countdown starts because its onTick reads
        // autoVerify and userType.
        mpin_value = sp.getString("mpin")
        mpinEnabled = sp.getBoolean("mpinEnabled")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")
        openMPIN()

        countDownTimer?.start()
    }

    /**
     * Stops seven of the timer fields; ErrorTimer is not touched here. Any exception is printed
     * and swallowed so callers continue with their fragment change.
     */
    fun cancelTimers() {
        try {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            if (timedOutTimer != null) {
                timedOutTimer!!.cancel()
            }
            if (otpCheckCountdowntimer != null) {
                otpCheckCountdowntimer!!.cancel()
            }
            if (resendOtpTimer != null) {
                resendOtpTimer!!.cancel()
            }
            if (resendEnableTimer != null) {
                resendEnableTimer!!.cancel()
            }
            if (mpinTimer != null) {
                mpinTimer!!.cancel()
            }
            if (submitTimer != null) {
                submitTimer!!.cancel()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Swaps the loader for the input layout, shows the phone number in the prompt and focuses the
     * field, all on the UI thread.
     */
    private fun openMPIN() {
        activity!!.runOnUiThread(Runnable {
            this@MpinFragment.requireView().findViewById<LinearLayout>(R.id.mpin_loader).setVisibility(View.GONE)
            this@MpinFragment.requireView().findViewById<Button>(R.id.reset_mpin).setVisibility(View.VISIBLE)
            this@MpinFragment.requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).setVisibility(View.VISIBLE)
            this@MpinFragment.requireView().findViewById<TextView>(R.id.pin_msg).setText("Enter your 4 digit MPIN for " + phone)
            this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).requestFocus()

        })
    }

    /**
     * Stops the countdown and any polling, hides toolbar and input, shows the auto-verify text,
     * then calls otpTrue after 2000 ms.
     */
    private fun autoVerifyUser() {
        activity!!.runOnUiThread(Runnable {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            if (otpCheckCountdowntimer != null) {
                otpCheckCountdowntimer!!.cancel()
            }
            (activity!! as MainActivity).findViewById<View>(R.id.toolbar_wrap).setVisibility(View.GONE)
            this@MpinFragment.requireView().findViewById<LinearLayout>(R.id.mpin_loader).setVisibility(View.VISIBLE)
            this@MpinFragment.requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).setVisibility(View.GONE)
            this@MpinFragment.requireView().findViewById<RelativeLayout>(R.id.mpin_layout).setVisibility(View.GONE)
            this@MpinFragment.requireView().findViewById<TextView>(R.id.auto_verify_tv).setVisibility(View.VISIBLE)
            imm.hideSoftInputFromWindow(view!!.windowToken, 0);
            EventLogger.addEvent(context!!, Event.MPIN_AUTO_VERIFIED, HashMap())
            handler.postDelayed({
                otpTrue()
            }, 2000);

        })
    }

    private fun initTxn() {
        doAsync {
            (activity!! as MainActivity).initTransaction(phone)
        }
    }

    /**
     * Three outcomes: match, same-length mismatch, or anything else. With stored "1234", typing
     * "1234" reaches the first branch and "1243" the second. The last branch is reached when the
     * stored PIN is empty or not four characters long, e.g. stored "" against typed "1234".
     */
    private fun otpCheck(typedPIN: String?, pin: String?) {
        activity!!.runOnUiThread(Runnable {
            this@MpinFragment.requireView().findViewById<ProgressBar>(R.id.mpin_progress).setVisibility(View.VISIBLE)
            if (typedPIN != "" && pin != "" && typedPIN == pin) {
                // A match leaves only after initTxn has set its flag and both balance values are
                // non-empty; otherwise it waits in otpCheckCount.
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    EventLogger.addEvent(context!!, Event.MPIN_CORRECT, HashMap())
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                    }
                    otpTrue()
                } else {
                    otpCheckCount()
                }
            } else if (typedPIN != pin && typedPIN != "" && typedPIN!!.length == pin!!.length) {
                (activity!! as MainActivity).showBackBtn()
                EventLogger.addEvent(context!!, Event.MPIN_INCORRECT, HashMap())
                this@MpinFragment.requireView().findViewById<ProgressBar>(R.id.mpin_progress).setVisibility(View.GONE)
                this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).setText("")
                this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
                Toast.makeText(context!!, "Invalid MPIN. Try again", Toast.LENGTH_SHORT).show()

            } else {
                this@MpinFragment.requireView().findViewById<ProgressBar>(R.id.mpin_progress).setVisibility(View.GONE)
                // With auto-verification on, an empty or odd-length stored PIN still lets the user
                // through.
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(context!!, Event.MPIN_VERIFIED_WRONG_MPIN_TYPED, HashMap())
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                    }
                    otpTrue()
                } else {
                    (activity!! as MainActivity).showBackBtn()
                    this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).setText("")
                    this@MpinFragment.requireView().findViewById<ProgressBar>(R.id.mpin_progress).setVisibility(View.GONE)
                    this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        })
    }

    /**
     * Cancels any earlier poll so only one runs, then re-checks the three preferences every second
     * for the rest of the page time, leaving as soon as they are ready.
     */
    fun otpCheckCount() {
        otpCheckCountdowntimer?.cancel()
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    otpCheckCountdowntimer!!.cancel();
                    otpTrue()
                }


            }

            // Readiness is checked one last time at the end; if the values are still missing, the
            // error path runs instead of otpTrue.
            override fun onFinish() {
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString("post_paid_threshold") != "") {
                    otpCheckCountdowntimer!!.cancel();
                    otpTrue()
                } else {
                    showOtpError()
                }

            }
        }.start()
    }


    /**
     * Shows the activity error and disables the field, then after 2000 ms hides the error and
     * either proceeds (auto-verify) or clears the field and tints it red.
     */
    fun showOtpError() {
        activity!!.runOnUiThread(Runnable {
            (activity!! as MainActivity).showError()
            this@MpinFragment.requireView().findViewById<ProgressBar>(R.id.mpin_progress).setVisibility(View.GONE)
            // Nothing in the later steps of this method enables the field again.
            this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).isEnabled = false
            handler.postDelayed({
                (activity!! as MainActivity).hideError()
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(context!!, Event.MPIN_VERIFIED_WRONG_MPIN_TYPED, HashMap())
                    if (countDownTimer != null) {
                        countDownTimer!!.cancel()
                    }
                    otpTrue()
                } else {
                    this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).setText("")
                    this@MpinFragment.requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
                    (activity!! as MainActivity).showBackBtn()

                }
            }, 2000);
        })
    }

    /**
     * Sets immersive sticky flags so the navigation and status bars stay hidden and reappear only
     * briefly on a swipe.
     */
    internal fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * The OtpPresenter callbacks in this class are empty, because the PIN check here is local and
     * makes no network request.
     */
    override fun updateOtpResponse(response: JSONObject) {
    }

    override fun handleOtpError() {
    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun handleIvrError() {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun handleMPINOtpError() {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {
    }

    /**
     * Returns no presenter, so the base fragment gets null for it.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Common exit for every successful path: stops timers, hides the keyboard, reapplies the bar
     * flags and opens ProductListFragment.
     */
    fun otpTrue() {
        activity!!.runOnUiThread(Runnable {
            cancelTimers()
            imm.hideSoftInputFromWindow(view!!.windowToken, 0);
            hideNavigation()
            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            (activity!! as MainActivity).hideError()

        })
    }

    /**
     * Pending handler posts are removed before anything else so a queued otpTrue or error step
     * cannot run during teardown; exceptions are printed so super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        speakerbox.shutdown()
        try {
            if (timedOutTimer != null) {
                timedOutTimer!!.cancel()
            }
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            if (otpCheckCountdowntimer != null) {
                otpCheckCountdowntimer!!.cancel()
            }
            if (resendOtpTimer != null) {
                resendOtpTimer!!.cancel()
            }
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleRefillOtpError() {
    }

    override fun updateVipCardResponse(res: String?) {
    }

    override fun handleVipCardError() {
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun handleAccessCodeDataError() {
    }
}
