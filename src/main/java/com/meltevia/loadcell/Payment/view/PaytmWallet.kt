/*
 * Drives Paytm wallet linking by OTP. initVariables asks PaytmModel to send an OTP to the stored
 * user_phone, and getWalletOtpResponse keeps the returned state and prompts for the code. The
 * Verify button sends phone, code and that state to validateWalletOtp. getValidateOtpResponse then
 * either marks the user and opens the product screen or asks for the code again. A failed OTP send
 * or a validation error shows a toast and returns to the payment list; every reply is handled on
 * the UI thread and dropped once the view is gone.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * Links the user's Paytm wallet: Paytm sends an OTP to the user's number, the user types it, and
 * once the wallet is linked the door opens (the wallet is debited for what is taken).
 */
class PaytmWallet : BaseFragment(), PaytmPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var paytmModel: PaytmModel
    /**
     * Set by a successful OTP reply and sent back with the validation; it stays empty until that
     * reply arrives.
     */
    private var state = ""

    override fun setLayoutId(): Int = R.layout.fragment_paytm_wallet

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        paytmModel = PaytmModel(view.context, this)
        sp.addString("PAGE", "PAYTM_WALLET")
        view.findViewById<TextView>(R.id.wallet_msg).text = "Sending an OTP to " + sp.getString("user_phone") + "…"
        view.findViewById<Button>(R.id.wallet_verify).setOnClickListener {
            val otp = view.findViewById<EditText>(R.id.wallet_otp).text.toString()
            // An empty field is caught here, and no request is sent.
            if (otp.isEmpty()) {
                Toast.makeText(context, "Please enter the OTP", Toast.LENGTH_SHORT).show()
            } else {
                paytmModel.validateWalletOtp(JSONObject().put("mobile", sp.getString("user_phone")).put("otp", otp).put("state", state))
            }
        }
        // Cancel leaves at once, with no event logged.
        view.findViewById<Button>(R.id.wallet_cancel).setOnClickListener { leave() }
        paytmModel.paytmWalletOtp(JSONObject().put("mobile", sp.getString("user_phone")))
    }

    private fun leave() {
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    /** status true: the OTP was sent; state identifies it for the validation. */
    override fun getWalletOtpResponse(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // Bad JSON becomes an empty object whose status reads false, so it takes the failure
            // branch.
            val response = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
            if (response.optBoolean("status")) {
                state = response.optString("state")
                requireView().findViewById<TextView>(R.id.wallet_msg).text = "Enter the OTP sent to " + sp.getString("user_phone")
            } else {
                handleWalletOtpError("otp failed")
            }
        }
    }

    override fun getValidateOtpResponse(res: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            val response = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
            if (response.optBoolean("status")) {
                // After linking, user_paytm_eligibility is set to repeat in the preferences before
                // the product screen opens.
                sp.addString("user_paytm_eligibility", "repeat")
                (activity as MainActivity).fragmentReplace(PickProductFragment())
            } else {
                // A wrong OTP keeps this screen, so the user can type the code again with the same
                // state.
                Toast.makeText(context, "Invalid OTP. Try again", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun handleWalletOtpError(s: String?) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            Toast.makeText(context, "Unable to link the Paytm wallet", Toast.LENGTH_LONG).show()
            leave()
        }
    }

    /**
     * Validation errors end the same way as OTP failures: a toast, then back to the payment list.
     */
    override fun handleWalletValidateError(s: String?) = handleWalletOtpError(s)

    /**
     * Callbacks of the QR and UPI flows; unused on this screen.
     */
    override fun updateQr(res: String?) {}
    override fun updateStatus(res: String?) {}
    override fun handleQrError(s: String) {}
    override fun handleStatusError(s: String) {}
    override fun getUpiQRResponse(res: String?) {}
    override fun getUpiStatus(res: String?) {}
    override fun handlUpiQRError(s: String) {}
    override fun handleUpiStatusError(s: String) {}
    override fun getUpiRefundResponse(res: String?) {}
    override fun handleUpiRefundError(res: String?) {}
    override fun getConsultResponse(res: String?) {}
    override fun handleWalletConsultError(s: String?) {}
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
