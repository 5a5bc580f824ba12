/*
 * Calls the order endpoints of a server whose base address is kept in shared preferences and
 * passes each reply back to the presenter. Every request method first records a timestamp in
 * preferences under the endpoint path, then sends a GET or POST with this model as the callback.
 * handleResponse reads the body and takes the elapsed time using that same path key. It logs both
 * through the shared map and sends the raw text to the matching presenter update method. Body read
 * failures and transport errors go to the matching handle...Error method instead.
 */
package com.meltevia.loadcell.order

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException

class OrderModel constructor(context: Context, @Transient private val baseViewPresenter: OrderPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter{
    /**
     * Reassigned by each request method before it is read, and never read in the response
     * handlers.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * One map serves every response event, with "RT" and "RD" overwritten each time, so a logged
     * event holds only the latest values.
     */
    var map = HashMap<String, Any?>()

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        // The base class handles the response first, before the endpoint dispatch below.
        super.handleResponse(response, url)
        try {
            // The url includes its query string, and the first path that matches wins, so
            // ".../processOrder?session_id=S" reaches only the processOrder branch.
            if(url!!.contains("/initTransaction")) {
                // An OkHttp body can be read only once, so the text is kept in res and reused for
                // logging and the presenter.
                val res = response.body!!.string()
                // Looks up the timestamp that initTransaction stored under the same key to get the
                // round-trip time.
                map["RT"] = CommonUtil.getTimeDifference(
                    context!!,
                    "/initTransaction"
                )
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.INIT_TRANSACTION_RESPONSE, map)
                baseViewPresenter.updateInitTransactionResponse(res)
            }else if(url.contains("/getOrderStatus")) {
                val res = response.body!!.string()
                map.put(
                    "RT", CommonUtil.getTimeDifference(
                        context!!,
                        "/getOrderStatus"
                    )
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context!!,
                    Event.GET_ORDER_STATUS_RESPONSE,
                    map
                )
                baseViewPresenter.updateOrderStatusResponse(res)
            }else if(url.contains("/processOrder", ignoreCase = true)) {
                val res = response.body!!.string()
                map.put(
                    "RT", CommonUtil.getTimeDifference(
                        context!!,
                        "/processOrder"
                    )
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context!!,
                    Event.PROCESS_ORDER_RESPONSE,
                    map
                )
                baseViewPresenter.updateProcessOrderResponse(res)
            }else if(url.contains("/completeOrder", ignoreCase = true)) {
                val res = response.body!!.string()
                map.put(
                    "RT", CommonUtil.getTimeDifference(
                        context!!,
                        "/completeOrder"
                    )
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context!!,
                    Event.COMPLETE_ORDER_RESPONSE,
                    map
                )
                baseViewPresenter.updateCompleteOrder(res)

            }else if(url.contains("/invoiceOrder", ignoreCase = true)) {
                val res = response.body!!.string()
                map.put(
                    "RT", CommonUtil.getTimeDifference(
                        context!!,
                        "/invoiceOrder"
                    )
                )
                map["RD"] = res
                EventLogger.addEvent(
                    context!!,
                    Event.INVOICE_ORDER_RESPONSE,
                    map
                )
                baseViewPresenter.updateInvoiceOrder(res)

            }

        }catch (e: IOException) {
            e.printStackTrace()
            Timber.e(Unit.toString())
            if(url!!.contains("/initTransaction")) baseViewPresenter.handleInitTransactionError()
            else if(url.contains("/getOrderStatus")) baseViewPresenter.handleOrderStatusError()
            else if(url.contains("/processOrder")) baseViewPresenter.handleProcessOrderError()
            else if(url.contains("/completeOrder")) baseViewPresenter.handleCompleteOrderError()
            else if(url.contains("/invoiceOrder")) baseViewPresenter.handleInvoiceOrderError()
        }
    }

    /**
     * Sends transport failures to the same per-endpoint error callbacks as body read failures; url
     * must be non-null.
     */
    override fun handleError(e: String?, url: String?) {
        super.handleError(e, url)
        if(url!!.contains("/initTransaction")) baseViewPresenter.handleInitTransactionError()
        else if(url.contains("/getOrderStatus")) baseViewPresenter.handleOrderStatusError()
        else if(url.contains("/processOrder")) baseViewPresenter.handleProcessOrderError()
        else if(url.contains("/completeOrder")) baseViewPresenter.handleCompleteOrderError()
        else if(url.contains("/invoiceOrder")) baseViewPresenter.handleInvoiceOrderError()
    }

    fun initTransaction(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val user_id = sp.getString("user_phone")
        // With base "B", phone "P" and session "S", this becomes
        // "B/initTransaction?user_id=P&session_id=S". It uses "&" because "?" already opens the
        // query.
        var url: String = sp.getString("PI_URL") + "/initTransaction" + "?user_id=" + user_id
        if(sp.getString("session_id").isNotEmpty()) url += "&session_id="+sp.getString(
            "session_id")
        EventLogger.addEvent(context!!, Event.INIT_TRANSACTION_REQUEST, HashMap())
        // Logging only the text before "session_id=" keeps the session id out of the log; with no
        // session, the whole url is logged.
        Timber.d("api call - initTransaction - url -- ${url.substringBefore("session_id=")}")
        // Stored before the request so the response handler can measure elapsed time from this
        // key.
        sp.addString("/initTransaction", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 20, 20)
    }

    fun sendOrderStatusRequest(){
        val reqJson = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url: String = sp.getString("PI_URL") + "/getOrderStatus"
        reqJson.put("order_id", sp.getString(
            "order_id"))
        if(sp.getString("session_id").isNotEmpty()) {
            // For this endpoint the session id goes in both the query string and the JSON body.
            url += "?session_id="+sp.getString("session_id")
            reqJson.put("session_id", sp.getString(
                "session_id"))
        }
        // Logs a copy with session_id removed, so the body that is sent still carries it.
        Timber.d("api call - sendOrderStatusRequest - url -- ${url.substringBefore("session_id=")} - data -- ${JSONObject(reqJson.toString()).apply { remove("session_id") }}")
        EventLogger.addEvent(context!!, Event.GET_ORDER_STATUS_REQUEST, HashMap())
        sp.addString("/getOrderStatus", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, reqJson.toString(), this, 15, 15)
    }

    /**
     * order_id is only tested for emptiness; its value is never sent.
     */
    fun sendProcessOrder(order_id: String){
        val reqJson = JSONObject()
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderId = sp.getString("order_id")
        var url: String = sp.getString("PI_URL") + "/processOrder"
        if(sp.getString("session_id").isNotEmpty()){
            reqJson.put("session_id", sp.getString("session_id"))
            url += "?session_id="+sp.getString(
                "session_id")
        }

        // an empty argument processes the stored order, anything else requests a refill
        if(order_id.equals("", ignoreCase = true))
            // With an empty argument, the order id from preferences is sent; any other argument
            // sends the literal "refill" as the order id.
            reqJson.put("order_id", orderId)
        else reqJson.put("order_id", "refill")
        Timber.d("api call - sendProcessOrder - url -- ${url.substringBefore("session_id=")} - data -- ${JSONObject(reqJson.toString()).apply { remove("session_id") }}")
        EventLogger.addEvent(context!!, Event.PROCESS_ORDER_REQUEST, HashMap())
        sp.addString("/processOrder", CommonUtil.getTimeStampinString())
        // This call passes 30, 30 where the other POST requests pass 15, 15.
        NetworkCall().postRequest(url, reqJson.toString(), this, 30, 30)
    }

    @Throws(JSONException::class)
    fun completeOrder(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderID = sp.getString("order_id")
        val reqJson = JSONObject()
        reqJson.put("order_id", orderID)
        var url: String = sp.getString("PI_URL") + "/completeOrder"
        // Here the session id goes only in the query string, so the logged body below holds just
        // order_id.
        if(sp.getString("session_id").isNotEmpty()){
            url += "?session_id="+sp.getString("session_id")
        }
        EventLogger.addEvent(context!!, Event.COMPLETE_ORDER_REQUEST, HashMap())
        sp.addString("/completeOrder", CommonUtil.getTimeStampinString())
        Timber.d("request completeOrder: "+reqJson)
        NetworkCall().postRequest(url, reqJson.toString(), this, 15, 15)
    }

    @Throws(JSONException::class)
    fun invoiceOrder(psku_json: JSONObject){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        val orderID = sp.getString("order_id")
        val reqJson = JSONObject()
        reqJson.put("order_id", orderID)
        // The proposed SKU object is nested as a JSON object, not as a string.
        reqJson.put("proposed_sku_json", psku_json)
        var url: String = sp.getString("PI_URL") + "/invoiceOrder"
        if(sp.getString("session_id").isNotEmpty()){
            url += "?session_id="+sp.getString(
                "session_id")
        }
        EventLogger.addEvent(context!!, Event.INVOICE_ORDER_REQUEST, HashMap())
        sp.addString("/invoiceOrder", CommonUtil.getTimeStampinString())
        Timber.d("request invoiceOrder: "+reqJson)
        NetworkCall().postRequest(url, reqJson.toString(), this, 15, 15)
    }
}
