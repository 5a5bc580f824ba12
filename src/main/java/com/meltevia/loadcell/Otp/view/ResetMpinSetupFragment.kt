/*
 * Drives a screen where the user types a four-digit MPIN twice and sends it, with the stored phone
 * and imei, through OtpModel.submitMPIN. initVariables builds the model, sets up the host
 * MainActivity's toolbar and starts a 60-second mpinTimer that returns to OtpPhoneFragment if
 * nothing is sent. A valid submit stops mpinTimer, disables the button and starts a 30-second
 * submitTimer whose countdown is shown on the button. Results come back through
 * updateSubmitMPINResponse and handleSubmitMPINError, which log an event and post a success or
 * error runnable to the UI thread; the other update, handle and show overrides are empty.
 * cancelTimers and onDestroyView stop the timers so their ticks stop calling requireView once the
 * screen is left.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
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

import org.json.JSONObject

class ResetMpinSetupFragment : BaseFragment(), OtpPresenter {
    private var countDownTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null
    private var mpinTimer: CountDownTimer? = null
    private lateinit var phone:String
    lateinit var imm: InputMethodManager
    private var ErrorTimer: CountDownTimer? = null
    lateinit var sp:SharedPreferenceHelper
    private var otpMillisFinished = 0L
    private lateinit var otpModel: OtpModel
    private var alertCreate: AlertDialog? = null
    lateinit var speakerbox: Speakerbox
    /**
     * Besides returning the layout, this creates speakerbox from the application; speakerbox is
     * lateinit, so it can only be read after this has run.
     */
    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)

        return R.layout.fragment_mpin_setup
    }

    override fun initVariables(view: View) {
        // Passing this as baseViewPresenter makes the model report results to this fragment's
        // callbacks.
        otpModel = OtpModel(context = view.context, baseViewPresenter = this)
        sp = SharedPreferenceHelper("Load_cell_data",context)
        // The phone number saved under "user_phone" is later sent as "mobile" in the submit
        // payload.
        phone = sp.getString("user_phone")
        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text= "For VIP access"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_PAGE_LOADED, hashMapOf())

        // Built here but not started; only a valid submit starts it. %02d pads the seconds, so
        // 4999 ms left gives 4999/1000 = 4, shown as "04".
        submitTimer = object: CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                val strSec = java.lang.String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<Button>(R.id.submit_mpin).text = "Resetting MPIN ( $strSec sec )"
            }

            // Fires when no result has arrived within 30 seconds and reuses the same error path as
            // a failed submit.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_SUBMIT_TIMEOUT, hashMapOf())
                showNoNetworkError("Unable to MPIN\nTry again later")
            }
        }

        // Started at once. With 59999 ms left the label reads "00:59 sec left"; integer division
        // drops the remainder.
        mpinTimer = object:CountDownTimer(60000,1000){
            // Cancels every timer before replacing the fragment, so a pending submitTimer cannot
            // also fire on the replaced screen.
            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_TIMEOUT, hashMapOf())
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                cancelTimers()
                (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
                (activity!! as MainActivity).hideError()

            }
            override fun onTick(millisUntilFinished: Long) {
                val strSec = java.lang.String.format("%02d", millisUntilFinished / 1000)
                val tv = requireView().findViewById<TextView>(R.id.mpin_time_out_tv)
                tv?.text = "00:$strSec sec left"
            }
        }.start()

        requireView().findViewById<EditText>(R.id.setup_mpin).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Typing resets the gray tint, clearing the blue or red mark set by a failed submit.
            // Reaching four characters moves focus to the confirm field.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                requireView().findViewById<EditText>(R.id.setup_mpin).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
                if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString().length == 4) {
                    requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                }

            }
        })

        // back_btn belongs to the activity, so this replaces any listener set earlier. The timers
        // are cancelled first so they do not tick against the replaced fragment.
        activity?.findViewById<Button?>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_BACK_PRESSED, hashMapOf())
            cancelTimers()
            (activity!! as MainActivity).fragmentReplace(OtpPhoneFragment())
        }

        requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()


        // Checks run in order: setup length, confirm length, then equality. For example, setup
        // "1234" with confirm "123" stops at the second check and tints the confirm field blue;
        // "1234" with "1243" shows the mismatch toast.
        requireView().findViewById<Button>(R.id.submit_mpin).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString().length != 4) {
                requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()
                requireView().findViewById<EditText>(R.id.setup_mpin).backgroundTintList= ColorStateList.valueOf(Color.BLUE)
            } else if(requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString().length !=4){
                requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                requireView().findViewById<EditText>(R.id.confirm_mpin).backgroundTintList= ColorStateList.valueOf(Color.BLUE)
            }else if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString() != requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString()) {
                Toast.makeText(context!!, "PIN Mismatch", Toast.LENGTH_SHORT).show()
                requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                requireView().findViewById<EditText>(R.id.confirm_mpin).backgroundTintList= ColorStateList.valueOf(Color.RED)
            } else {
                  EventLogger.addEvent(context!!, Event.RESET_MPIN_SUBMIT_BUTTON_PRESSED, hashMapOf())
                  imm.hideSoftInputFromWindow(view.windowToken, 0)
                  // The payload holds "mobile", "mpin" and "imei"; the MPIN comes from setup_mpin,
                  // which equals confirm_mpin once this branch is reached.
                  val data = JSONObject()
                  data.put("mobile", phone)
                  data.put("mpin",requireView().findViewById<EditText>(R.id.setup_mpin).text.toString())
                  data.put("imei", sp.getString("imei"))

                  // Stopping mpinTimer keeps its 60-second timeout from leaving the screen while
                  // the request is pending. Disabling the button blocks a second submit.
                  mpinTimer?.cancel()
                  requireView().findViewById<TextView>(R.id.mpin_time_out_tv).visibility = View.GONE
                  submitTimer?.start()
                  requireView().findViewById<Button>(R.id.submit_mpin).isEnabled=false
                  otpModel.submitMPIN(data.toString(),"reset_submit")
            }


        }


    }

     /**
      * The timers are cancelled before the dialog check, so they stop even when alertCreate is
      * null and the !! throws into the empty catch.
      */
     fun cancelTimers()
    {
        try{
             countDownTimer?.cancel()
             timedOutTimer?.cancel()
             mpinTimer?.cancel()
             submitTimer?.cancel()

            if (alertCreate!!.isShowing) {

                alertCreate?.dismiss()
            }

        }catch (ex:java.lang.Exception)
        {

        }
    }


    /**
     * Posted through runOnUiThread so it can be called from timer callbacks and from the model's
     * result callbacks.
     */
    private fun showNoNetworkError(msg:String) {

        activity!!.runOnUiThread(ShowNoNetworkErrorRunnable(this, msg))
    }

    private fun showMpinSuccess(msg:String) {
        activity!!.runOnUiThread(ShowMpinSuccessRunnable(this, msg))
    }

    fun hideNavigation() {
        val concreteActivity = activity
        val window = concreteActivity?.window
        if (window != null) {
            val decorView = window.decorView
            if (decorView != null) {
                // Immersive sticky mode hides the status and navigation bars; a swipe shows them
                // only for a moment. The layout flags keep the content laid out as if the bars
                // were hidden.
                val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                decorView.systemUiVisibility = uiOptions
            }
        }
    }
    /**
     * Returns null, so this fragment gives the base class no presenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Runs on the UI thread. It stops the timers, hides the keyboard and opens
     * ProductListFragment.
     */
    fun otpTrue() {
        activity!!.runOnUiThread{
            cancelTimers()
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()
            (activity!! as MainActivity).fragmentReplace(ProductListFragment())
            (activity!! as MainActivity).hideError()

        }
    }

    /**
     * Unlike cancelTimers, this uses a null-safe dialog check. The catch covers imm not yet set or
     * requireView failing, and super.onDestroyView runs either way.
     */
    override fun onDestroyView() {
        try{
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate?.isShowing == true) {

                alertCreate?.dismiss()
            }

            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }catch (ex:Exception)
        {}
        super.onDestroyView()
    }


    /**
     * Has no body, so IVR OTP responses are ignored on this screen.
     */
    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun handleIvrError() {

    }

    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun handleOtpError() {

    }

    /**
     * A missing or non-boolean "result" throws JSONException. The catch then handles it the same
     * way as a false result.
     */
    override fun updateSubmitMPINResponse(response: JSONObject) {
        try {
            if (response.getBoolean("result")) {
                EventLogger.addEvent(context!!, Event.MPIN_RESET_SUCCESSFULL, hashMapOf())
                showMpinSuccess("MPIN Set Successfully\nPlease remember this MPIN for future transactions.")
            } else {
                EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, hashMapOf())
                showNoNetworkError("Unable to set MPIN\nTry again later")

            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, hashMapOf())
            showNoNetworkError("Unable to set MPIN\nTry again later")
        }
    }

    /**
     * Logs the timeout tag, then records the failure and shows the error from the UI thread;
     * showNoNetworkError posts once more through runOnUiThread.
     */
    override fun handleSubmitMPINError() {
        Log.d("MPIN_OTP_ERROR","timeout")
        activity!!.runOnUiThread{
            EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, hashMapOf())
            showNoNetworkError("Unable to set MPIN\nTry again later")
        }
    }



    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleRefillOtpError() {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleAccessCodeDataError() {

    }

    override fun updateVipCardResponse(res: String?) {

    }

    override fun handleVipCardError() {

    }



    override fun showProgress(isCancelable: Boolean) {


    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun handleMPINOtpError() {
    }

}
