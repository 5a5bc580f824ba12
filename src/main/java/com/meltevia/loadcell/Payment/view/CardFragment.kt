/*
 * Runs a card payment through a web view. initVariables starts a 180 s countdown and asks
 * CardModel for a payment page; the page's url arrives in updatePayByCardResponse and is loaded.
 * The WebViewClient checks each navigation, and the first url that carries a status query
 * parameter ends the flow in finish. finish reports that status through captureKioskPayment, then
 * either moves on to PickProductFragment or falls back to leave. timeoutTimer is cancelled in
 * finish, in leave and in onDestroyView.
 */
package com.meltevia.loadcell.Payment.view

import android.net.Uri
import android.os.CountDownTimer
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.CardModel
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

/**
 * Card or Sodexo payment: the gateway's payment page opens in a web view; when it returns with
 * status CHARGED the payment is captured and the door opens. Anything else, Cancel or 3 minutes
 * without an answer go back to the payment list.
 */
class CardFragment : BaseFragment(), CardPresenter {
    lateinit var sp: SharedPreferenceHelper
    lateinit var cardModel: CardModel
    /**
     * It is internal, so code in the same module can reach and cancel the countdown.
     */
    internal var timeoutTimer: CountDownTimer? = null

    override fun setLayoutId(): Int = R.layout.fragment_card

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        cardModel = CardModel(view.context, this)
        // Records the current page under PAGE in the shared preferences.
        sp.addString("PAGE", "CARD")
        EventLogger.addEvent(context!!, Event.JUSPAY_PAGE_LOADED, HashMap())
        view.findViewById<Button>(R.id.card_cancel).setOnClickListener {
            EventLogger.addEvent(context!!, Event.JUSPAY_BACK_PRESSED, HashMap())
            leave()
        }
        val web = view.findViewById<WebView>(R.id.card_web)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A url without a status parameter returns false and loads normally in the web
                // view. A url such as one ending in ?status=CHARGED is intercepted instead: it is
                // not loaded and goes to finish.
                val status = Uri.parse(url).getQueryParameter("status") ?: return false
                finish(status)
                return true
            }
        }
        // The countdown runs 180000 ms (3 min) with 1000 ms ticks. For example, 125000 ms left
        // shows "Time left: 125 sec".
        timeoutTimer = object : CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view.findViewById<TextView>(R.id.card_timer).text = "Time left: " + millisUntilFinished / 1000 + " sec"
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                leave()
            }
        }.start()
        // Every field is read from the shared preferences as a string, so amount and card_type are
        // sent as strings too.
        cardModel.payByCard(
            JSONObject().put("order_id", sp.getString("order_id")).put("mobile", sp.getString("user_phone"))
                .put("amount", sp.getString("amount_to_debit")).put("card_type", sp.getString("payment_selected"))
        )
    }

    /** The payment page came back with the gateway's status. */
    private fun finish(status: String) {
        // Cancelling first means the timeout cannot call leave after a result has arrived.
        timeoutTimer?.cancel()
        EventLogger.addEvent(context!!, Event.JUSPAY_WEBVIEW_CLOSED, HashMap())
        // The payment is captured for every returned status, not only CHARGED.
        cardModel.captureKioskPayment(status, sp.getString("order_id"))
        // This is an exact, case-sensitive match; any other value, such as "charged", takes the
        // else branch.
        if (status == "CHARGED") {
            EventLogger.addEvent(context!!, Event.JUSPAY_TRANSACTION_SUCCESS, HashMap())
            (activity as MainActivity).fragmentReplace(PickProductFragment())
        } else {
            EventLogger.addEvent(context!!, Event.JUSPAY_TRANSACTION_CANCELLED, HashMap())
            leave()
        }
    }

    private fun leave() {
        // leave can be reached from the timer's own onFinish, where cancelling an already finished
        // timer is harmless.
        timeoutTimer?.cancel()
        (activity as MainActivity).fragmentReplace(PaymentList())
    }

    /** status true with the url of the gateway's payment page. */
    override fun updatePayByCardResponse(res: String) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread // the screen was left before the answer
            // A body that fails to parse becomes an empty object. That fails the check below and
            // ends in handlePayByCardError.
            val response = try { JSONObject(res) } catch (e: Exception) { JSONObject() }
            // Both conditions must hold: status true and a non-empty url. For example, status true
            // with no url is treated as an error.
            if (response.optBoolean("status") && response.optString("url").isNotEmpty()) {
                EventLogger.addEvent(context!!, Event.JUSPAY_WEBVIEW_OPENED, HashMap())
                requireView().findViewById<WebView>(R.id.card_web).loadUrl(response.optString("url"))
            } else {
                handlePayByCardError()
            }
        }
    }

    override fun handlePayByCardError() {
        activity?.runOnUiThread {
            // As in updatePayByCardResponse, nothing happens if the view is already gone.
            if (view == null) return@runOnUiThread
            Toast.makeText(context, "Card payment is not available", Toast.LENGTH_LONG).show()
            leave()
        }
    }

    /**
     * Deleting a card is not handled on this screen, so both delete callbacks do nothing.
     */
    override fun updateDeleteCardResponse(res: String) {}
    override fun handleDeleteCardError() {}

    /**
     * Cancelling here keeps onFinish from calling leave, with its context!!, after the view is
     * destroyed.
     */
    override fun onDestroyView() {
        timeoutTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * The progress and alert callbacks have empty bodies here.
     */
    override fun showProgress(isCancelable: Boolean) {}
    override fun removeProgress() {}
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}
}
