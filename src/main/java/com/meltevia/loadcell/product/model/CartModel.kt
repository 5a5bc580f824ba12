/*
 * Sends two requests to a server whose base URL is read from preferences: the cart JSON goes as a
 * POST and the payment choice as a GET. Each reply is routed back to CartPresenter by matching the
 * request path. Each request method loads the preferences, builds the query, logs a request event
 * and records a send time under the path. handleResponse then reads the body once, logs it with
 * the elapsed time and passes it on. Failures go to the presenter's payment or cart error
 * callback, chosen by path.
 */
package com.meltevia.loadcell.product.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException
import java.util.HashMap

import okhttp3.Response

import timber.log.Timber

/**
 * Passes itself to NetworkCall as the callback, so handleResponse and handleError receive the
 * replies of both requests it starts.
 */
class CartModel(context: Context, private val baseViewPresenter: CartPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter
{
    lateinit var sp: SharedPreferenceHelper
    // The same map instance is reused for every logged response, and each reply overwrites its RT
    // and RD entries.
    var map:HashMap<String,Any> = HashMap()

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {


            // A URL containing neither path does nothing. Only IOException is caught here, so a
            // null url or body throws out of this method.
            when {
                url!!.contains("/updateProposedJson") -> {
                    // The body is read into res once and used for both the log and the presenter.
                    val res = response.body!!.string()
                    // RT: time since the request was sent, RD: raw response
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/updateProposedJson"))
                    map.put("RD", res)
                    EventLogger.addEvent(context!!, Event.GET_CART_DATA_RESPONSE,map)

                    baseViewPresenter.updateCartData(res)
                }
                url.contains("/updatePaymentGateway") -> {
                    val res = response.body!!.string()
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/updatePaymentGateway"))
                    map.put("RD", res)
                    EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE,map)
                    baseViewPresenter.updatePaymentGateway(res)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // A failed read reaches the presenter as that request's error.
            if (url!!.contains("/updatePaymentGateway")) {
                baseViewPresenter.handlePaymentGatewayError()
            } else {
                baseViewPresenter.handleCartError()
            }

        }

    }


    // Uses the same path test as the IOException branch. A null url throws at !!, which the catch
    // below swallows, so neither error callback runs.
    override fun handleError(error: String?, url: String?) {

        super.handleError(error, url)
        try {
            if (url!!.contains("/updatePaymentGateway"))
                baseViewPresenter.handlePaymentGatewayError()
            else
            baseViewPresenter.handleCartError()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun sendPaymentGateway(payment: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        // Example: order_id 7 and payment "upi" give
        // <PI_URL>/updatePaymentGateway?order_id=7&payment=upi&user_id=<user_phone>&pre_auth=<calculated_price>.
        var url = sp.getString("PI_URL") + "/updatePaymentGateway"

        val orderID = sp.getString("order_id")
        val userId = sp.getString("user_phone")
        val preAuth = sp.getString("calculated_price")



        url = "$url?order_id=$orderID&payment=$payment&user_id=$userId&pre_auth=$preAuth"
        // Copied before the session id is appended, so the debug log below never shows it.
        val loggedUrl = url



        // The session_id key must exist in preferences for !! to pass, even if it is empty. Only a
        // non-empty value is appended.
        if(sp.getString("session_id")!!.isNotEmpty() && sp.getString("session_id")!!.length >0)
            url+="&session_id="+sp.getString("session_id")

        Timber.d("api call - sendPaymentGateway - $payment , url - $loggedUrl")

        EventLogger.addEvent(context!!, Event.SEND_PAYMENT_REQUEST,HashMap())
        // request start time, read back by getTimeDifference when the response arrives
        sp.addString("/updatePaymentGateway", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 60, 60)

    }

    // Posts data unchanged as the request body. The query carries only the imei and user phone,
    // plus session_id when one is stored.
    fun getCartData(data: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/updateProposedJson"
        url += "?imei=" + sp.getString("imei") + "&userId=" + sp.getString("user_phone")
        val loggedUrl = url

        if (sp.getString("session_id")!!.isNotEmpty() && sp.getString("session_id")!!.length > 0)
            url += "&session_id=" + sp.getString("session_id")
        EventLogger.addEvent(context!!, Event.GET_CART_DATA_REQUEST,HashMap())
        Timber.d("api call - getCartData - url - $loggedUrl - data -- $data")
        sp.addString("/updateProposedJson", CommonUtil.getTimeStampinString())

        NetworkCall().postRequest(url, data, this, 15, 15)

    }
}
