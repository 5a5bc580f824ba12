/*
 * Sends the gift-card requests to the controller whose base URL is stored as PI_URL, and routes
 * each reply back to the ScanCardPresenter. Each request method reloads the preferences, builds
 * its body from stored order values, logs a request event and starts the call with this model as
 * the listener. handleResponse and handleError then pick the presenter callback by which endpoint
 * path the URL contains. Replies are logged with their body under RD; failures are not logged
 * here.
 */
package com.meltevia.loadcell.ScanCard.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * Gift card (Qwikcilver) calls through the controller.
 */
class ScanCardModel(context: Context, @Transient private val baseViewPresenter: ScanCardPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Reassigned at the start of every request method, so it is set before any URL is built; the
     * reply handlers do not use it.
     */
    lateinit var sp: SharedPreferenceHelper

    /** Prepares a gift-card payment for the current order. */
    fun qwikcilverInitiate() {
        Timber.d("api call - qwikcilverInitiate")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val data = JSONObject()
        data.put("mobile", sp.getString("user_phone"))
        data.put("order_id", sp.getString("order_id"))
        // Initiate sends the whole bill from total_bill_amount, while eligibility sends
        // amount_to_debit. Both are stored strings passed on unchanged, and a missing key sends an
        // empty string.
        data.put("amount", sp.getString("total_bill_amount"))
        EventLogger.addEvent(context!!, Event.QWIKCILVER_INITIATE_REQUEST_SENT, HashMap())
        // The URL is PI_URL plus the endpoint path, and handleResponse and handleError tell the
        // three calls apart by that path alone.
        NetworkCall().postRequest(sp.getString("PI_URL") + "/qwikcilverInitiate", data.toString(), this, 30, 30)
    }

    /** Asks the card reader for a gift card. */
    fun qwikcilverReadCard() {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.QWIKCILVER_READ_CARD_REQUEST_SENT, HashMap())
        // The card read is a GET with no body; the reader's answer comes back through
        // updateQwikcilverCardRead.
        NetworkCall().getRequest(sp.getString("PI_URL") + "/qwikcilverReadCard", this, 30, 30)
    }

    /** Whether the card can pay the order. */
    fun qwikcilverEligibility(cardNumber: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val data = JSONObject()
        // This is the card number taken from a card-read reply whose status was true.
        data.put("card_number", cardNumber)
        data.put("order_id", sp.getString("order_id"))
        data.put("amount", sp.getString("amount_to_debit"))
        EventLogger.addEvent(context!!, Event.QWIKCILVER_ELIGIBILITY_REQUEST_SENT, HashMap())
        NetworkCall().postRequest(sp.getString("PI_URL") + "/qwikcilverEligibility", data.toString(), this, 30, 30)
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        // The body is read once here, before dispatch, so each branch gets the same text. A reply
        // whose URL matches none of the paths is read and then dropped.
        val res = response.body!!.string()
        if (url!!.contains("/qwikcilverInitiate")) {
            EventLogger.addEvent(context!!, Event.QWIKCILVER_INITIATE_RESPONSE_RECEIVED, hashMapOf<String, Any>("RD" to res))
            baseViewPresenter.updateQwikcilverInitiate(res)
        } else if (url.contains("/qwikcilverReadCard")) {
            EventLogger.addEvent(context!!, Event.QWIKCILVER_READ_CARD_RESPONSE_RECEIVED, hashMapOf<String, Any>("RD" to res))
            baseViewPresenter.updateQwikcilverCardRead(res)
        } else if (url.contains("/qwikcilverEligibility")) {
            EventLogger.addEvent(context!!, Event.QWIKCILVER_ELIGIBILITY_RESPONSE_RECEIVED, hashMapOf<String, Any>("RD" to res))
            baseViewPresenter.updateQwikcilverEligibility(res)
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        if (url!!.contains("/qwikcilverInitiate")) {
            // A failed initiate goes to the success callback with an empty string, so that
            // callback must treat empty text as failure. The other two calls have their own error
            // callbacks.
            baseViewPresenter.updateQwikcilverInitiate("")
        } else if (url.contains("/qwikcilverReadCard")) {
            baseViewPresenter.handleQwikcilverCardReadError()
        } else if (url.contains("/qwikcilverEligibility")) {
            baseViewPresenter.handleQwikcilverEligibilityError()
        }
    }
}
