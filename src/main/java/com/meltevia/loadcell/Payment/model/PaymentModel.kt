/*
 * Sends the payment screen's network requests and sends their replies back to the presenter. Most
 * request methods build a URL from values in the "Load_cell_data" shared preferences and add the
 * stored session id when there is one. They then log a request event, store a timestamp under the
 * endpoint path, and pass the call to NetworkCall with this model as the callback. The overridden
 * handleResponse and handleError take the replies and pick a branch by substring match on the URL.
 * They log elapsed time and body through one shared event map, then call the matching presenter
 * method.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import java.io.IOException
import java.util.HashMap
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The presenter field is marked transient, so Java serialization of this model skips it. Both the
 * context and the presenter are also passed up to BaseModel.
 */
class PaymentModel(context: Context, @field:Transient private val baseViewPresenter: PaymentPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    /**
     * Every request method assigns a fresh helper here before using it. The response and error
     * handlers never read it, so they do not depend on it being initialised.
     */
    lateinit var sp : SharedPreferenceHelper
    /**
     * One map instance is reused for every event this model logs. Each branch overwrites RT and,
     * on success, RD; an error drops the RD of an earlier response.
     */
    var map = HashMap<String, Any>()

    // Dispatches the response by endpoint path, logging round-trip time and body before notifying the presenter
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // url!! throws NullPointerException for a null url, and the IOException catch below
            // does not catch that. Matching is by case-sensitive substring, so the "/olaDebit"
            // branch does not catch a "/OlaDebitAmt" URL. A new path that contains an earlier path
            // must be placed above it.
            if(url!!.contains("/LazyPayEligibility")){
                // body.string() reads the whole body once and can throw IOException. Each branch
                // keeps the text in result so the same string is both logged as RD and passed to
                // the presenter.
                val result = response.body!!.string()
                // The key passed here is the same path string the request method stored its
                // timestamp under, which pairs this round-trip time with its request.
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayEligibility")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_RESPONSE, map)
                baseViewPresenter.updateLpEligibilty(result)
            }
            else if(url.contains("/LazyPayInitiate")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayInitiate")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_RESPONSE, map)
                baseViewPresenter.updateLpInitiate(result)
            }
            else if(url.contains("/olaEligibility")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/olaEligibility")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.OLA_ELIGIBILITY_RESPONSE, map)
                baseViewPresenter.updateOlaEligibility(result)
            }
            else if(url.contains("/olaDebit")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/olaDebit")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.OLA_DEBIT_RESPONSE, map)
                baseViewPresenter.updateOlaDebit(result)
            }
            else if(url.contains("/payment/ola/islinked")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/payment/ola/islinked")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.OLA_LINK_STATUS_RESPONSE, map)
                // Kotlin's toBoolean gives true only for the text true, ignoring case. A body such
                // as 1, a JSON object, or true with surrounding spaces becomes false.
                baseViewPresenter.updateOlaLink(result.toBoolean())
            }
            else if(url.contains("/updatePaymentGateway")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/updatePaymentGateway")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, map)
                baseViewPresenter.updateSendPaymentResponse(result)
            }
            else if(url.contains("/getStoredCards")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/getStoredCards")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_RESPONSE, map)
                baseViewPresenter.updateGetStoredCards(result)
            }
            else if(url.contains("/user/getWalletAmt")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/user/getWalletAmt")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.GET_WALLET_AMOUNT_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateGetWalletAmtResponse(result)
            }

            else if(url.contains("/OlaDebitAmt")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/OlaDebitAmt")
                map["RD"] = result
                // /OlaDebitAmt logs under the same OLA_DEBIT_RESPONSE event as /olaDebit, so both
                // endpoints share one event name.
                EventLogger.addEvent(context!!, Event.OLA_DEBIT_RESPONSE, map)
                baseViewPresenter.updateOlaDebitAmt(result)
            }

            else if(url.contains("/LazyPayDebitAmt")){
                val result = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayDebitAmt")
                map["RD"] = result
                EventLogger.addEvent(context!!, Event.LAZYPAY_DEBIT_RESPONSE, map)
                baseViewPresenter.updateLpDebitAmt(result)
            }

        }catch (e : IOException){
            e.printStackTrace()
            // Any url that reaches this catch is non-null, because a null url fails at the first
            // url!! before any body is read. The two debit-amount paths get their own error
            // callbacks; every other path gets the generic network error.
            if(url!!.contains("/OlaDebitAmt")){
                baseViewPresenter.handleOlaDebitAmtError()
            }
            else if(url.contains("/LazyPayDebitAmt")){
                baseViewPresenter.handleLpDebitAmtError()
            }
            else{
            baseViewPresenter.handleNetworkError()}
        }
    }

    /**
     * Mirrors handleResponse but without a body. It logs timing for the matched path and reports a
     * generic network error, or the debit-amount error for those paths. Any exception, including
     * one from a null url, is caught and only printed.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        map.remove("RD")
        try {
            // A url that matches no branch gets only the base class call, and no presenter method
            // is told about the error.
            if(url!!.contains("/LazyPayEligibility")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayEligibility")
                EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/LazyPayInitiate")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/LazyPayInitiate")
                EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/olaEligibility")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/olaEligibility")
                EventLogger.addEvent(context!!, Event.OLA_ELIGIBILITY_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/olaDebit")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/olaDebit")
                EventLogger.addEvent(context!!, Event.OLA_DEBIT_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/payment/ola/islinked")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/payment/ola/islinked")
                EventLogger.addEvent(context!!, Event.OLA_LINK_STATUS_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/updatePaymentGateway")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/updatePaymentGateway")
                EventLogger.addEvent(context!!, Event.SEND_PAYMENT_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/getStoredCards")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/getStoredCards")
                EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_RESPONSE, map)
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/user/getWalletAmt")){
                map["RT"] = CommonUtil.getTimeDifference(context!!,"/user/getWalletAmt")
                baseViewPresenter.handleNetworkError()
            }
            else if(url.contains("/OlaDebitAmt")){
                baseViewPresenter.handleOlaDebitAmtError()
            }
            else if(url.contains("/LazyPayDebitAmt")){
                baseViewPresenter.handleLpDebitAmtError()
            }
        }
        catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Stores no timestamp. No branch in handleResponse or handleError matches /startCam, so this
     * class does nothing with its reply beyond the base class call.
     */
    fun startCamera(){
        Timber.d("api call - start camera call")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        EventLogger.addEvent(context!!, Event.START_CAM, HashMap())
        var url = sp.getString("PI_URL")+"/startCam?order_id=${sp.getString("order_id")}"
        // With session S the URL ends in /startCam?order_id=O&session_id=S. With an empty session
        // id the second assignment is skipped and only order_id is sent.
        if(sp.getString("session_id").isNotEmpty()){
            url = sp.getString("PI_URL")+"/startCam?order_id=${sp.getString("order_id")}&session_id=${sp.getString("session_id")}"
        }
        NetworkCall().getRequest(url,this,60,10)
    }

    fun getWalletBalance(data: JSONObject){
        Timber.d("api call - getWalletBalance")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        // This endpoint uses a fixed host rather than PI_URL, so the stored PI_URL has no effect
        // on this request.
        var url = "https://sb-api.vendor.example/user/getWalletAmt"
        if(sp.getString("session_id").isNotEmpty()){
            // The base URL has no query yet, so the session id is joined with a question mark.
            // getStoredCards and sendPaymentGateway already carry a query and join it with an
            // ampersand instead.
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_WALLET_AMOUNT_REQUEST_SENT, HashMap())
        // This key must equal the path that handleResponse passes to getTimeDifference. Changing
        // one without the other breaks the RT value.
        sp.addString("/user/getWalletAmt",CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,data.toString(),this,30,30)
    }

    fun lazyPayEligibility(data: JSONArray){
        Timber.d("api call - lazyPayEligibility")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL")+"/LazyPayEligibility"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_ELIGIBITY_REQUEST, HashMap())
        sp.addString("/LazyPayEligibility",CommonUtil.getTimeStampinString())
        // The JSONArray is sent as its JSON text in the POST body.
        NetworkCall().postRequest(url,data.toString(),this,60,60)
    }

    fun getStoredCards(phone: String){
        Timber.d("api call - getStoredCards")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        // For example, phone P and session S give PI_URL/getStoredCards?mobile=P&session_id=S,
        // sent as a GET with no body.
        var url = sp.getString("PI_URL")+"/getStoredCards"+"?mobile=${phone}"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_STORED_CARDS_REQUEST, HashMap())
        sp.addString("/getStoredCards",CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url,this,60,60)
    }

    fun olaEligibility(data: JSONArray){
        Timber.d("api call - olaEligibility")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL") + "/olaEligibility"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.OLA_ELIGIBILITY_REQUEST, HashMap())
        sp.addString("/olaEligibility",CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,data.toString(),this,60,60)
    }

    fun olaDebit(data: JSONArray){
        Timber.d("api call - olaDebit")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL")+"/olaDebit"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.OLA_DEBIT_REQUEST, HashMap())
        sp.addString("/olaDebit",CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,data.toString(),this,60,60)
    }

    fun lazyPayInitiate(data: JSONArray){
        Timber.d("api call - lazyPayInitiate")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL")+"/LazyPayInitiate"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_INITIATE_REQUEST, HashMap())
        sp.addString("/LazyPayInitiate",CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,data.toString(),this,60,60)
    }

    /**
     * data is posted as the body unchanged. The reply is read as a boolean in the
     * /payment/ola/islinked branch of handleResponse.
     */
    fun olaLinkStatus(data: String){
        Timber.d("api call - olaLinkStatus")
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = "https://sb-api.vendor.example/payment/ola/islinked"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.OLA_LINK_STATUS_REQUEST, HashMap())
        sp.addString("/payment/ola/islinked",CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url,data,this,60,60)
    }

    fun olaDebitAmt(data: String){
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL")+"/OlaDebitAmt"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        // Uses the same OLA_DEBIT_REQUEST event as olaDebit, so both requests log under one event
        // name.
        EventLogger.addEvent(context!!, Event.OLA_DEBIT_REQUEST, HashMap())
        sp.addString("/OlaDebitAmt",CommonUtil.getTimeStampinString())
        // The debug line is written after the URL is complete, so it includes the session id and
        // the request body.
        Timber.d("api call - olaDebitAmt url-$url data-$data")
        NetworkCall().postRequest(url,data,this,60,60)
    }

    fun lpDebitAmt(data: String){
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        var url = sp.getString("PI_URL")+"/LazyPayDebitAmt"
        if(sp.getString("session_id").isNotEmpty()){
            url = url+"?session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.LAZYPAY_DEBIT_REQUEST, HashMap())
        sp.addString("/LazyPayDebitAmt",CommonUtil.getTimeStampinString())
        Timber.d("api call - lpDebitAmt url-$url data-$data")
        NetworkCall().postRequest(url,data,this,60,60)
    }

    fun sendPaymentGateway(payment: String) {
        sp  = SharedPreferenceHelper("Load_cell_data",context)
        val orderID = sp.getString("order_id")
        val userId = sp.getString("user_phone")
        val preAuth = sp.getString("calculated_price")
        // Order id, user phone and calculated price are read from shared preferences at call time
        // and sent as query parameters around the payment value. For example, payment X gives
        // ?order_id=O&payment=X&user_id=U&pre_auth=C.
        var url = sp.getString("PI_URL") + "/updatePaymentGateway" + "?order_id=${orderID}&payment=${payment}&user_id=${userId}&pre_auth=${preAuth}"
        if (sp.getString("session_id").isNotEmpty()) {
            url = url + "&session_id=${sp.getString("session_id")}"
        }
        Timber.d("api call - sendPaymentGateway:$payment , url - $url")
        EventLogger.addEvent(context!!, Event.SEND_PAYMENT_REQUEST, HashMap())
        sp.addString("/updatePaymentGateway",CommonUtil.getTimeStampinString())
        // All data travels in the query of a GET. The reply reaches updateSendPaymentResponse as
        // raw text through the /updatePaymentGateway branch.
        NetworkCall().getRequest(url, this, 60, 60)
    }
}
