/*
 * Runs the UPI QR payment for the app chosen in payment_selected, working through the UPI calls of
 * PaytmModel. initVariables maps that choice to an event prefix, starts the 2-minute timeout and
 * requests the QR. getUpiQRResponse draws the QR and starts the 5 s status timer, and getUpiStatus
 * opens the product screen on SUCCESS or restarts the timer. The timers are shared state,
 * cancelled by leave, by success and by onDestroyView. Events are looked up by name, so an app
 * without a matching event logs nothing.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * UPI QR payment for the app in payment_selected (PhonePe, Google Pay, BHIM, WhatsApp,
 * Truecaller): shows the QR, polls the status every 5 s and opens the door once paid. After 2
 * minutes unpaid the timeout is reported and the payment list comes back.
 */
class UpiFragment : BaseFragment(), PaytmPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var paytmModel: PaytmModel
    internal var timeoutTimer: CountDownTimer? = null
    internal var statusTimer: CountDownTimer? = null
    /**
     * Event-name prefix; it stays PHONEPE unless initVariables maps another app.
     */
    private var app = "PHONEPE"

    override fun setLayoutId(): Int = R.layout.fragment_qr_payment

    override fun setViewPresenter(): BaseViewPresenter? = null

    /** The app's event, e.g. GOOGLE_PAY_TIMEOUT, where the app has one. */
    private fun event(name: String) {
        // Builds the constant name from the prefix and the suffix: GOOGLE_PAY and PAGE_LOADED give
        // GOOGLE_PAY_PAGE_LOADED. If Event has no such constant, nothing is logged.
        Event.values().firstOrNull { it.name == app + "_" + name }?.let { EventLogger.addEvent(context!!, it, HashMap()) }
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        paytmModel = PaytmModel(view.context, this)
        // Unknown or missing choices fall back to PHONEPE, and whatsapp maps to WHATAPP_PAY.
        app = when (sp.getString("payment_selected")) {
            "googlepay" -> "GOOGLE_PAY"
            "bhim" -> "BHIM"
            "whatsapp" -> "WHATAPP_PAY"
            "truecaller" -> "TRUECALLER"
            else -> "PHONEPE"
        }
        sp.addString("PAGE", "UPI")
        event("PAGE_LOADED")
        view.findViewById<TextView>(R.id.qr_heading).text = "Scan the QR with your UPI app"
        view.findViewById<TextView>(R.id.qr_amount).text = getString(R.string.Rs) + sp.getString("amount_to_debit")
        view.findViewById<Button>(R.id.qr_cancel).setOnClickListener {
            event("BACK_PRESSED")
            leave()
        }
        // One-shot 5 s timer, restarted after each reply that isn't SUCCESS, so polls are 5 s
        // apart plus the reply time.
        statusTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() = paytmModel.upiStatus(orderData())
        }
        // A 120 s wait; each tick shows whole seconds left, so 119999 ms shows as 119.
        timeoutTimer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view.findViewById<TextView>(R.id.qr_timer).text = "Time left: " + millisUntilFinished / 1000 + " sec"
            }

            override fun onFinish() {
                event("TIMEOUT")
                // The timeout report goes out before leave cancels the status timer.
                paytmModel.sendUpiPaymentStatusTimeout(orderData())
                leave()
            }
        }.start()
        paytmModel.upiQR(orderData())
    }

    /**
     * A single object, not wrapped in an array, carrying order_id, mobile, amount and the raw
     * payment_selected value as app.
     */
    private fun orderData(): JSONObject = JSONObject().put("order_id", sp.getString("order_id"))
        .put("mobile", sp.getString("user_phone")).put("amount", sp.getString("amount_to_debit"))
        .put("app", sp.getString("payment_selected"))

    private fun leave() {
        cancelTimers()
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    fun cancelTimers() {
        timeoutTimer?.cancel()
        statusTimer?.cancel()
    }

    /** The reply carries the QR payload as "qr". */
    override fun getUpiQRResponse(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // Bad JSON or a missing qr key gives an empty string and the error path.
            val qr = try { JSONObject(res).optString("qr") } catch (e: Exception) { "" }
            if (qr.isEmpty()) {
                handlUpiQRError("upi qr failed")
            } else {
                requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(AppUtility.qrBitmap(qr))
                event("QR_GENERATED")
                // Polling starts only once the QR is on screen.
                statusTimer?.start()
            }
        }
    }

    /** status "SUCCESS" means paid; anything else is asked again 5 s later. */
    override fun getUpiStatus(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            val status = try { JSONObject(res).optString("status") } catch (e: Exception) { "" }
            // Only the exact string SUCCESS counts as paid; the empty status that bad JSON gives
            // polls again.
            if (status == "SUCCESS") {
                event("DEBIT_SUCCESS")
                cancelTimers()
                (activity as MainActivity).fragmentReplace(PickProductFragment())
            } else {
                statusTimer?.start()
            }
        }
    }

    override fun handlUpiQRError(s: String) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<TextView>(R.id.qr_heading).text = "Unable to create the UPI QR"
            // Only the timeout stops here; after 3 s, leave cancels both timers and shows the
            // payment list.
            timeoutTimer?.cancel()
            requireView().postDelayed({ leave() }, 3000)
        }
    }

    /**
     * A failed status request is retried in 5 s, and the timeout still bounds the wait.
     */
    override fun handleStatusError(s: String) {
        activity?.runOnUiThread { if (view != null) statusTimer?.start() }
    }

    /**
     * UPI status errors share the retry above.
     */
    override fun handleUpiStatusError(s: String) = handleStatusError(s)

    override fun onDestroyView() {
        // Cancels on any exit from the screen, so no request or timeout report comes from a
        // removed view.
        cancelTimers()
        super.onDestroyView()
    }

    /**
     * Callbacks of other flows; unused here.
     */
    override fun updateQr(res: String?) {}
    override fun updateStatus(res: String?) {}
    override fun handleQrError(s: String) {}
    override fun getUpiRefundResponse(res: String?) {}
    override fun handleUpiRefundError(res: String?) {}
    override fun getWalletOtpResponse(res: String?) {}
    override fun getValidateOtpResponse(res: String?) {}
    override fun handleWalletOtpError(s: String?) {}
    override fun handleWalletValidateError(s: String?) {}
    override fun getConsultResponse(res: String?) {}
    override fun handleWalletConsultError(s: String?) {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
