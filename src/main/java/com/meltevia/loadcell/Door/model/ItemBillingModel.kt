/*
 * Sends invoice, payment-debit and refund POST requests and turns each reply into a presenter
 * callback. Each request method reads settings from the "Load_cell_data" preferences and appends
 * session_id to the URL when one is stored. It then logs a request event, saves a start timestamp
 * under the path string and posts the body with this model as the callback. handleResponse and
 * handleError later pick the branch by path substring. The same path strings must therefore match
 * across the request methods, the timestamp keys and both handlers.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Serves both as the BaseModel bound to ItemBillingPresenter and as the BaseModelPresenter
 * callback passed to every NetworkCall, so replies for all six paths arrive in the two overrides
 * below.
 */
class ItemBillingModel(context: Context, @Transient private val baseViewPresenter: ItemBillingPresenter) : BaseModel(context,baseViewPresenter), BaseModelPresenter {
    /**
     * Reassigned by each request method before use; the response handlers never read it.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * One map object is reused for every response event: each handled reply overwrites RT and RD
     * before logging, and nothing clears them between calls.
     */
    var map: HashMap<String, Any> = hashMapOf<String, Any>()

    override fun handleResponse(response: Response, url: String?) {
        // The base handling runs before any routing.
        super.handleResponse(response, url)
        try {
            // Matching is by substring, so an appended ?session_id=... does not change routing. A
            // null url throws and is caught below.
            if(url!!.contains("/v2/getSale")){
                // The body is read once into res and that string is reused for both the event log
                // and the presenter, since the stream cannot be read a second time.
                val res = response.body!!.string()
                // The key is the same path string that getFinalOrder stored the start timestamp
                // under, so the two must stay identical.
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/v2/getSale")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.INVOICE_RESPONSE_RECEIVED, map)
                baseViewPresenter.updateGetSale(res)
            }else if(url.contains("/LazyPayAutoDebit")){
                val res = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/LazyPayAutoDebit")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.LAZYPAY_AUTO_DEBIT_RESPONSE, map)
                // LazyPay and all four refund replies share updatePaymentDebit, so the presenter
                // gets the same callback for each of them.
                baseViewPresenter.updatePaymentDebit(res)
            }else if(url.contains("/PaytmRefund")){
                val res = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/PaytmRefund")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.PAYTM_DEBIT_RESPONSE, map)
                baseViewPresenter.updatePaymentDebit(res)
            }else if(url.contains("/payment/ola/refund")){
                val res = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/payment/ola/refund")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.OLA_REFUND_RESPONSE, map)
                baseViewPresenter.updatePaymentDebit(res)
            }else if(url.contains("/phonepeRefund")){
                val res = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/phonepeRefund")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.UPI_REFUND_RESPONSE, map)
                baseViewPresenter.updatePaymentDebit(res)
            }else if(url.contains("/payment/razorpay/refund")){
                val res = response.body!!.string()
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/payment/razorpay/refund")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.RAZORPAY_REFUND_RESPONSE, map)
                baseViewPresenter.updatePaymentDebit(res)
            }
        } catch (e: Exception) {
            // A failure while reading or routing is reported as that request's error.
            e.printStackTrace()
            // If url is null here, handleError's url!! throws again and its own catch only prints
            // it.
            handleError(e.toString(), url)
        }
    }
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try {
            // Sale errors go to the network handler and the payment and refund paths go to the
            // payment handler. Other paths get no callback.
            if(url!!.contains("/v2/getSale")){
                // Only invoice failures reach handleNetworkError.
                baseViewPresenter.handleNetworkError(error)
            }else if(url.contains("/LazyPayAutoDebit")){
                baseViewPresenter.handlePaymentError(error)
            }else if(url.contains("/PaytmRefund") || url.contains("/payment/ola/refund") ||
                url.contains("/phonepeRefund") || url.contains("/payment/razorpay/refund")){
                baseViewPresenter.handlePaymentError(error)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the invoice request from stored order data, e.g.
     * {"order_id":"A1","proposed_sku_json":"[...]"}, where the list is sent as a string value
     * rather than a nested array.
     */
    fun getFinalOrder(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderID = sp.getString("order_id")
        val proposedItemList = sp.getString("proposed_item_list")
        val objReq = JSONObject()
        objReq.put("order_id",orderID)
        objReq.put("proposed_sku_json",proposedItemList)
        var urlInvoice = sp.getString("PI_URL") + "/v2/getSale"
        if (sp.getString("session_id").isNotEmpty()) {
            urlInvoice += "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.INVOICE_REQUEST_SENT, hashMapOf<String, Any>())
        // request start time, read back when the response arrives
        sp.addString("/v2/getSale", CommonUtil.getTimeStampinString())
        Timber.d("request finalOrder: $objReq")
        // Invoice uses 15 and 15, shorter than the 60 and 60 of the Paytm and UPI calls and the 30
        // and 30 of Razorpay.
        NetworkCall().postRequest(urlInvoice, objReq.toString(), this, 15, 15)
    }

    fun paytmDebit(data: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var urlPaymentDebit = sp.getString("PI_URL") + "/PaytmRefund"
        if (sp.getString("session_id").isNotEmpty()) {
            urlPaymentDebit = urlPaymentDebit + "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.PAYTM_DEBIT_REQUEST, hashMapOf<String, Any>())
        // Saved before posting so the timestamp already exists when handleResponse computes the
        // difference for this path.
        sp.addString("/PaytmRefund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(urlPaymentDebit, data.toString(), this, 60, 60)
    }

    fun olaRefund(data: JSONArray){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Unlike the Paytm and UPI calls, this URL ignores PI_URL and uses a fixed host, and the
        // body is a JSON array.
        var urlPaymentRefund = "https://sb-api.store.example/payment/ola/refund"
        if (sp.getString("session_id").isNotEmpty()) {
            urlPaymentRefund = "https://sb-api.store.example/payment/ola/refund" + "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.OLA_REFUND_REQUEST, hashMapOf<String, Any>())
        sp.addString("/payment/ola/refund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(urlPaymentRefund, data.toString(), this, 60, 60)
    }

    fun upiRefund(data: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var urlPaymentRefund = sp.getString("PI_URL") + "/phonepeRefund"
        if (sp.getString("session_id").isNotEmpty()) {
            // Same result as appending to the URL built above, rebuilt from PI_URL.
            urlPaymentRefund = sp.getString("PI_URL") + "/phonepeRefund"+ "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.UPI_REFUND_REQUEST, hashMapOf<String, Any>())
        sp.addString("/phonepeRefund", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(urlPaymentRefund, data.toString(), this, 60, 60)
    }

    fun razorpayRefund(data: JSONArray){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Fixed host and JSON array body, as in olaRefund.
        var urlPaymentRefund = "https://sb-api.store.example/payment/razorpay/refund"
        if (sp.getString("session_id").isNotEmpty()) {
            urlPaymentRefund = "https://sb-api.store.example/payment/razorpay/refund"+ "?session_id=" + sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.RAZORPAY_REFUND_REQUEST, hashMapOf<String, Any>())
        sp.addString("/payment/razorpay/refund", CommonUtil.getTimeStampinString())
        // The 30 and 30 arguments are passed straight to postRequest, in place of the 60 and 60
        // the Paytm, Ola and UPI calls use.
        NetworkCall().postRequest(urlPaymentRefund, data.toString(), this, 30, 30)
    }
}
