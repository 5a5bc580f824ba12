/*
 * Runs LazyPay linking and payment in one step. initVariables asks PaymentModel.lazyPayInitiate to
 * send an OTP for the stored phone and amount. updateLpInitiate prompts for that OTP, or on
 * failure goes back to the payment list through handleNetworkError. Verify sends phone, order id,
 * amount and the typed OTP to lpDebitAmt, and updateLpDebitAmt opens the product screen on success
 * or shows a toast and leaves. Every reply is handled on the UI thread and ignored once the view
 * is gone, and each step logs its LazyPay event.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONArray
import org.json.JSONObject

/**
 * Links a new user's LazyPay after the terms: LazyPay sends an OTP, and the OTP entered here
 * goes with the debit of the amount to pay. Success opens the door; otherwise the payment list.
 */
class lazyPayOtp : BaseFragment(), PaymentPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var paymentModel: PaymentModel

    /**
     * Uses the wallet OTP layout, so the same message, field and button ids apply.
     */
    override fun setLayoutId(): Int = R.layout.fragment_paytm_wallet

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        paymentModel = PaymentModel(view.context, this)
        sp.addString("PAGE", "LAZYPAY")
        EventLogger.addEvent(context!!, Event.LAZYPAY_PAGE_LOADED, HashMap())
        view.findViewById<TextView>(R.id.wallet_msg).text = "Sending a LazyPay OTP to " + sp.getString("user_phone") + "…"
        view.findViewById<Button>(R.id.wallet_verify).setOnClickListener {
            val otp = view.findViewById<EditText>(R.id.wallet_otp).text.toString()
            if (otp.isEmpty()) {
                Toast.makeText(context, "Please enter the OTP", Toast.LENGTH_SHORT).show()
            } else {
                // The debit payload is sent as a JSON string with the keys orderId and
                // orderAmount, unlike the array form of the initiate call.
                paymentModel.lpDebitAmt(JSONObject().put("mobile", sp.getString("user_phone")).put("orderId", sp.getString("order_id"))
                    .put("orderAmount", sp.getString("amount_to_debit")).put("otp", otp).toString())
            }
        }
        view.findViewById<Button>(R.id.wallet_cancel).setOnClickListener {
            EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_CANCELLED, HashMap())
            leave()
        }
        // The request event is logged before the call, so it is recorded even when the call fails.
        EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_REQUEST_SENT, HashMap())
        // The initiate payload is a one-element array of mobile and amount.
        paymentModel.lazyPayInitiate(JSONArray().put(JSONObject().put("mobile", sp.getString("user_phone")).put("amount", sp.getString("amount_to_debit"))))
    }

    private fun leave() {
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    /** status true: the OTP was sent. */
    override fun updateLpInitiate(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // Bad JSON counts as status false, so it logs the failure and leaves through
            // handleNetworkError.
            if (try { JSONObject(res).optBoolean("status") } catch (e: Exception) { false }) {
                EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_RECEIVED, HashMap())
                requireView().findViewById<TextView>(R.id.wallet_msg).text = "Enter the LazyPay OTP sent to " + sp.getString("user_phone")
            } else {
                EventLogger.addEvent(context!!, Event.LAZYPAY_OTP_RESPONSE_FAILED, HashMap())
                handleNetworkError()
            }
        }
    }

    override fun updateLpDebitAmt(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            if (try { JSONObject(res).optBoolean("status") } catch (e: Exception) { false }) {
                EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_SUCCESS, HashMap())
                // One successful debit logs both the link event and the debit event.
                EventLogger.addEvent(context!!, Event.LAZYPAY_DEBIT_SUCCESS, HashMap())
                (activity as MainActivity).fragmentReplace(PickProductFragment())
            } else {
                EventLogger.addEvent(context!!, Event.LAZYPAY_FAILED, HashMap())
                Toast.makeText(context, "LazyPay payment failed", Toast.LENGTH_LONG).show()
                leave()
            }
        }
    }

    /**
     * A null reply can't be parsed, so a debit error takes the failure branch: failure event,
     * toast, then the payment list.
     */
    override fun handleLpDebitAmtError() = updateLpDebitAmt(null)

    /**
     * Serves both network errors and an OTP request that came back without status true.
     */
    override fun handleNetworkError() {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            Toast.makeText(context, "Unable to link LazyPay", Toast.LENGTH_LONG).show()
            leave()
        }
    }

    /**
     * Callbacks of other payment flows; unused here.
     */
    override fun updateGetWalletAmtResponse(res: String) {}
    override fun updateLpEligibilty(res: String) {}
    override fun updateOlaEligibility(res: String?) {}
    override fun updateOlaLink(res: Boolean) {}
    override fun updateOlaDebitAmt(res: String?) {}
    override fun handleOlaDebitAmtError() {}
    override fun updateGetStoredCards(res: String?) {}
    override fun updateSendPaymentResponse(res: String) {}
    override fun updateOlaDebit(res: String?) {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
