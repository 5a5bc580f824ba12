/*
 * Runs the Paytm QR payment screen. initVariables reads the order id, amount and phone from the
 * Load_cell_data preferences, starts the 2-minute timeout and asks PaytmModel for the QR. updateQr
 * draws the QR and starts the 5 s status timer, whose finish asks for the status. updateStatus
 * then opens the product screen on TXN_SUCCESS or restarts that timer. The two timers are the
 * shared state: leave, a successful status and onDestroyView all cancel both, so no status request
 * or timeout report fires from a screen that is gone.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paytm QR payment: shows the order's QR, polls its status every 5 s and opens the door once it
 * is paid. After 2 minutes unpaid the timeout is reported and the payment list comes back.
 */
class Paytm : BaseFragment(), PaytmPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var paytmModel: PaytmModel
    /**
     * Runs for 120 s from initVariables; when it finishes it reports the timeout and goes back to
     * the payment list.
     */
    internal var timeoutTimer: CountDownTimer? = null
    /**
     * One-shot 5 s timer. It is started only once a QR is shown and restarted after each unpaid or
     * failed status reply, so requests are 5 s apart plus the reply time.
     */
    internal var statusTimer: CountDownTimer? = null

    override fun setLayoutId(): Int = R.layout.fragment_qr_payment

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        paytmModel = PaytmModel(view.context, this)
        sp.addString("PAGE", "PAYTM")
        EventLogger.addEvent(context!!, Event.PAYTM_PAGE_LOADED, HashMap())
        view.findViewById<TextView>(R.id.qr_heading).text = "Scan the QR with Paytm"
        // The stored amount string is shown as is, after the rupee sign.
        view.findViewById<TextView>(R.id.qr_amount).text = getString(R.string.Rs) + sp.getString("amount_to_debit")
        view.findViewById<Button>(R.id.qr_cancel).setOnClickListener {
            EventLogger.addEvent(context!!, Event.PAYTM_CANCELLED, HashMap())
            leave()
        }
        statusTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() = paytmModel.paymentStatus(orderData())
        }
        timeoutTimer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division: 119999 ms left shows as 119 sec.
                view.findViewById<TextView>(R.id.qr_timer).text = "Time left: " + millisUntilFinished / 1000 + " sec"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.PAYTM_TIMEOUT, HashMap())
                // The timeout report goes out before leave, which also cancels the status timer.
                paytmModel.sendPaytmTimeoutStatus(orderData())
                leave()
            }
        }.start()
        // The QR request is sent only after both timers exist, so its reply can start statusTimer.
        paytmModel.paytmQr(orderData())
    }

    /**
     * A one-element array holding order_id, mobile and amount, read afresh from preferences on
     * each call.
     */
    private fun orderData(): JSONArray = JSONArray().put(
        JSONObject().put("order_id", sp.getString("order_id")).put("mobile", sp.getString("user_phone"))
            .put("amount", sp.getString("amount_to_debit"))
    )

    /**
     * Timers are cancelled before the replace, so nothing of this screen fires afterwards.
     */
    private fun leave() {
        cancelTimers()
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    fun cancelTimers() {
        timeoutTimer?.cancel()
        statusTimer?.cancel()
    }

    /** The reply carries the QR payload as "qr". */
    override fun updateQr(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // Bad JSON and a missing qr key both give an empty string, which takes the error path.
            val qr = try { JSONObject(res).optString("qr") } catch (e: Exception) { "" }
            if (qr.isEmpty()) {
                handleQrError("Paytm qr failed to generate")
            } else {
                requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(AppUtility.qrBitmap(qr))
                EventLogger.addEvent(context!!, Event.PAYTM_QR_GENERATED, HashMap())
                // Polling starts only once the QR is visible.
                statusTimer?.start()
            }
        }
    }

    /** status "TXN_SUCCESS" means paid; anything else is asked again 5 s later. */
    override fun updateStatus(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            val status = try { JSONObject(res).optString("status") } catch (e: Exception) { "" }
            // Any other status, including the empty one that bad JSON gives, polls again.
            if (status == "TXN_SUCCESS") {
                EventLogger.addEvent(context!!, Event.PAYTM_DEBIT_SUCCESS, HashMap())
                cancelTimers()
                (activity as MainActivity).fragmentReplace(PickProductFragment())
            } else {
                statusTimer?.start()
            }
        }
    }

    override fun handleQrError(s: String) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            requireView().findViewById<TextView>(R.id.qr_heading).text = "Unable to create the Paytm QR"
            // Only the timeout stops here; after 3 s, leave cancels both timers and shows the
            // payment list.
            timeoutTimer?.cancel()
            requireView().postDelayed({ leave() }, 3000)
        }
    }

    override fun handleStatusError(s: String) {
        // A failed status request is retried in 5 s, and the timeout still ends the wait after 2
        // minutes.
        activity?.runOnUiThread { if (view != null) statusTimer?.start() }
    }

    override fun onDestroyView() {
        // Cancelling here covers every way off the screen, including ones that skip leave.
        cancelTimers()
        super.onDestroyView()
    }

    /**
     * PaytmPresenter callbacks of the other payment flows; this screen ignores them.
     */
    override fun getUpiQRResponse(res: String?) {}
    override fun getUpiStatus(res: String?) {}
    override fun handlUpiQRError(s: String) {}
    override fun handleUpiStatusError(s: String) {}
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
