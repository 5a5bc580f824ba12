/*
 * Sends payment requests to a server and routes each reply back to PaytmPresenter. Every request
 * method follows the same order: it rebinds sp, builds a URL, logs a request event, stores a
 * timestamp under a path key and then fires a NetworkCall with this object as the callback.
 * handleResponse and handleError later pick a branch by matching substrings of the request URL.
 * Each response branch logs the reply with its elapsed time and then passes the body or an error
 * message to one presenter method. Besides the preferences, the only state shared across calls is
 * the map of logged response fields.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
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
import java.util.HashMap

/**
 * Acts as both the model and the network callback, so every reply to a request it starts comes
 * back into handleResponse or handleError on this same instance.
 */
class PaytmModel(context: Context, @Transient private val baseViewPresenter: PaytmPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    /**
     * Every request method assigns this before its call goes out, so the response handlers that
     * read it rely on some request having been sent first by this instance.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Shared by all response branches and never cleared, so each logged response event carries
     * whatever keys earlier responses left behind unless the branch overwrites them; request
     * events use a fresh empty HashMap instead.
     */
    var map: HashMap<String, Any> = HashMap()

    /**
     * The superclass handler runs first; after that, the first URL substring that matches wins,
     * and a URL that matches no branch, such as either timeout path, gets no further handling
     * here.
     */
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)

        try {
            when {
                url!!.contains("/PaytmQR") -> {
                    // The body is read once into res and reused for both the event log and the
                    // presenter, since an OkHttp response body can only be consumed a single time.
                    var res = response.body!!.string()
                    // The key passed here is the same path string under which paytmQr stored its
                    // send time, so the helper can work out the elapsed time for this round trip.
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/PaytmQR")
                    map["RD"] = res
                    EventLogger.addEvent(getContext()!!, Event.PAYTM_QR_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateQr(res)
                }

                url.contains("/v2/PaytmStatus") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/v2/PaytmStatus")
                    EventLogger.addEvent(getContext()!!, Event.PAYTM_STATUS_RESPONSE, map)
                    baseViewPresenter.updateStatus(res)
                }

                url.contains("/phonepeQR") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/phonepeQR")
                    // The logged event follows the stored payment choice. For example, "bhim"
                    // picks BHIM_QR_RESPONSE_RECEIVED, and any value outside the four listed,
                    // including an unset one, falls through to the PHONEPE event.
                    if (sp.getString("payment_selected") == "googlepay") {
                        EventLogger.addEvent(getContext()!!, Event.GOOGLE_PAY_QR_RESPONSE_RECEIVED,map)
                    }else
                        if (sp.getString("payment_selected") == "bhim") {
                            EventLogger.addEvent(getContext()!!, Event.BHIM_QR_RESPONSE_RECEIVED,map)
                        }else
                            if (sp.getString("payment_selected") == "whatsapp") {
                                EventLogger.addEvent(getContext()!!, Event.WHATAPP_QR_RESPONSE_RECEIVED,map)
                            }else
                                if (sp.getString("payment_selected") == "truecaller") {
                                    EventLogger.addEvent(getContext()!!, Event.TRUECALLER_QR_RESPONSE_RECEIVED,map)
                                }else{
                                    EventLogger.addEvent(getContext()!!, Event.PHONEPE_QR_RESPONSE_RECEIVED, map)
                                }
                    // The presenter gets the same callback whatever provider was selected; only
                    // the logged event name differs.
                    baseViewPresenter.getUpiQRResponse(res)
                }

                url.contains("/v2/phonepeStatus") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/v2/phonepeStatus")

                    // The same provider selection as the QR branch is applied, so the status event
                    // name stays paired with the request event that upiStatus logged.
                    if (sp.getString("payment_selected") == "googlepay") {
                        EventLogger.addEvent(getContext()!!, Event.GOOGLE_PAY_STATUS_RESPONSE,map)
                    }else
                    if (sp.getString("payment_selected") == "bhim") {
                        EventLogger.addEvent(getContext()!!, Event.BHIM_STATUS_RESPONSE,map)
                    }else
                    if (sp.getString("payment_selected") == "whatsapp") {
                        EventLogger.addEvent(getContext()!!, Event.WHATAPP_STATUS_RESPONSE,map)
                    }else
                    if (sp.getString("payment_selected") == "truecaller") {
                        EventLogger.addEvent(getContext()!!, Event.TRUECALLER_STATUS_RESPONSE,map)
                    }else
                        EventLogger.addEvent(getContext()!!, Event.PHONEPE_STATUS_RESPONSE, map)

                    baseViewPresenter.getUpiStatus(res)
                }

                url.contains("/phonepeRefund") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/phonepeRefund")
                    EventLogger.addEvent(getContext()!!, Event.UPI_REFUND_RESPONSE, map)
                    baseViewPresenter.getUpiRefundResponse(res)
                }

                url.contains("/PaytmAutoSendOtp") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/PaytmAutoSendOtp")
                    EventLogger.addEvent(getContext()!!, Event.PAYTM_WALLET_OTP_RESPONSE, map)
                    baseViewPresenter.getWalletOtpResponse(res)
                }

                url.contains("/PaytmAutoValidateOtp") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!,
                        "/PaytmAutoValidateOtp")
                    EventLogger.addEvent(getContext()!!,
                        Event.PAYTM_WALLET_VALIDATE_OTP_RESPONSE,
                        map)
                    baseViewPresenter.getValidateOtpResponse(res)
                }

                url.contains("/PaytmAutoConsult") -> {
                    var res = response.body!!.string()
                    map["RD"] = res
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/PaytmAutoConsult")
                    EventLogger.addEvent(getContext()!!,
                        Event.PAYTM_WALLET_CONSULT_RESPONSE,
                        map)
                    baseViewPresenter.getConsultResponse(res)
                }

                // Only the elapsed time is logged here: the body is not read and no presenter
                // method is called for an order id update.
                url.contains("/updateOrderId") -> {
                    map["RT"] = CommonUtil.getTimeDifference(getContext()!!, "/updateOrderId")
                    EventLogger.addEvent(getContext()!!, Event.UPDATE_ORDER_ID_RESPONSE, map)
                }

            }
        } catch (e: Exception) {
            // A failure while reading the body or dispatching is routed through handleError with
            // the same URL, so the presenter sees the same error callback as for a network
            // failure.
            e.printStackTrace()
            handleError(e.toString(), url)
        }
    }

    /**
     * The base handler runs before the presenter is told, and the URL is matched in the same way
     * as in handleResponse. An updateOrderId or timeout URL matches no branch, so the presenter is
     * not told about it.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try {

            when {
                url!!.contains("/PaytmQR") -> {
                    baseViewPresenter.handleQrError("Paytm qr failed to generate")
                }

                url.contains("/v2/PaytmStatus") -> {
                    baseViewPresenter.handleStatusError("Paytm status failed")
                }

                url.contains("/phonepeQR") -> {
                    baseViewPresenter.handlUpiQRError("upi qr failed")
                }

                url.contains("/v2/phonepeStatus") -> {
                    // Both status paths report through handleStatusError and differ only in the
                    // message text.
                    baseViewPresenter.handleStatusError("upi status failed")
                }

                url.contains("/phonepeRefund") -> {
                    baseViewPresenter.handleUpiRefundError("upi refund failed")
                }


                url.contains("/PaytmAutoSendOtp") -> {
                    baseViewPresenter.handleWalletOtpError("otp failed")
                }

                url.contains("/PaytmAutoValidateOtp") -> {
                    baseViewPresenter.handleWalletValidateError("otp validation failed")
                }

                url.contains("/PaytmAutoConsult") -> {
                    baseViewPresenter.handleWalletConsultError("consult failed")
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends the OTP request. The send time is stored before the request is fired so that a fast
     * reply can still find it when it computes the elapsed time.
     */
    fun paytmWalletOtp(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/PaytmAutoSendOtp"
        // session_id is added as the first query parameter only when a non-empty one is stored;
        // otherwise the URL carries no query string.
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        EventLogger.addEvent(getContext()!!, Event.PAYTM_WALLET_OTP_REQUEST, HashMap())
        sp.addString("/PaytmAutoSendOtp", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    // The new order id is the stored base id followed by a per-session counter
    fun updateOrderId() {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        // The current order_id becomes the one to be replaced, while the new id is built from the
        // separate old_order_id value.
        val oldOrderId = sp.getString("order_id")
        var newOrderId = sp.getString("old_order_id")
        // The counter key is prefixed with the session id, so each session keeps its own count.
        var orderCount = sp.getInt("${sp.getString("session_id")}_ordercount")

        when {
            // Both branches append the incremented count. With a base of "ABC" and a stored count
            // of 0, this yields "ABC1" and stores 1; the next call reads 1, stores 2 and yields
            // "ABC2".
            orderCount == 0 -> {
                newOrderId = "${newOrderId}1"
                orderCount += 1
                sp.addInt("${sp.getString("session_id")}_ordercount", orderCount)

            }
            else -> {
                orderCount += 1
                newOrderId = "$newOrderId$orderCount"

                sp.addInt("${sp.getString("session_id")}_ordercount", orderCount)
            }
        }

        // The new id is saved locally before the server is asked to update, so it stays in place
        // even if the request fails.
        sp.addString("order_id", newOrderId)
        // Both ids go into the query string as they are, and session_id is appended with "&"
        // because a query already exists.
        var url = "${sp.getString("PI_URL")}/updateOrderId?order_id=$oldOrderId&new_order_id=$newOrderId"
        if (sp.getString("session_id").isNotEmpty())
            url = "$url&session_id=${sp.getString("session_id")}"


        EventLogger.addEvent(getContext()!!, Event.UPDATE_ORDER_ID_REQUEST, HashMap())
        sp.addString("/updateOrderId", CommonUtil.getTimeStampinString())
        Timber.d(url)
        NetworkCall().getRequest(url, this as BaseModelPresenter,60,60)
    }

    fun validateWalletOtp(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/PaytmAutoValidateOtp"
        if (sp.getString("session_id").isNotEmpty())
            // The URL is rebuilt from PI_URL instead of being appended to, which gives the same
            // result as the other methods.
            url = "${sp.getString("PI_URL")}/PaytmAutoValidateOtp?session_id=${sp.getString("session_id")}"

        EventLogger.addEvent(getContext()!!, Event.PAYTM_WALLET_VALIDATE_OTP_REQUEST, HashMap())
        sp.addString("/PaytmAutoValidateOtp", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    fun paytmWalletConsult(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/PaytmAutoConsult"
        if (sp.getString("session_id").isNotEmpty())
            url = "$url?session_id=${sp.getString("session_id")}"

        // Logs the consult request, then stores its send time under the path key that the consult
        // response branch later reads.
        EventLogger.addEvent(getContext()!!, Event.PAYTM_WALLET_CONSULT_REQUEST, HashMap())
        sp.addString("/PaytmAutoConsult", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    fun upiQR(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/phonepeQR"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        // Picks the request event from the same stored payment choice as the response branches,
        // with the PHONEPE event as the fallback.
        if (sp.getString("payment_selected") == "googlepay") {
            EventLogger.addEvent(getContext()!!, Event.GOOGLE_PAY_QR_REQUEST_SENT, HashMap())
        }else
        if (sp.getString("payment_selected") == "bhim") {
            EventLogger.addEvent(getContext()!!, Event.BHIM_QR_REQUEST_SENT, HashMap())
        }else
        if (sp.getString("payment_selected") == "whatsapp") {
            EventLogger.addEvent(getContext()!!, Event.WHATAPP_PAY_QR_REQUEST_SENT, HashMap())
        }else
        if (sp.getString("payment_selected") == "truecaller") {
            EventLogger.addEvent(getContext()!!, Event.TRUECALLER_QR_REQUEST_SENT, HashMap())
        }else
        EventLogger.addEvent(getContext()!!, Event.PHONEPE_QR_REQUEST_SENT, HashMap())



        Timber.d("api call - upiQR - $url : $data")
        sp.addString("/phonepeQR", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    /**
     * The status check posts with the same NetworkCall helper but passes 9 and 9 as its numeric
     * arguments rather than 60 and 60.
     */
    fun upiStatus(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/v2/phonepeStatus"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        if (sp.getString("payment_selected") == "googlepay") {
            EventLogger.addEvent(getContext()!!, Event.GOOGLE_PAY_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "bhim") {
            EventLogger.addEvent(getContext()!!, Event.BHIM_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "whatsapp") {
            EventLogger.addEvent(getContext()!!, Event.WHATAPP_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "truecaller") {
            EventLogger.addEvent(getContext()!!, Event.TRUECALLER_STATUS_REQUEST, HashMap())
        }else

        EventLogger.addEvent(getContext()!!, Event.PHONEPE_STATUS_REQUEST, HashMap())
        Timber.d("api call - upiStatus - $url : $data")
        sp.addString("/v2/phonepeStatus", CommonUtil.getTimeStampinString())
        // The upiStatus result is handled by the "/v2/phonepeStatus" branch, which calls
        // getUpiStatus.
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,9,9)
    }

    /**
     * The refund reply arrives in the "/phonepeRefund" branch and is passed on through
     * getUpiRefundResponse, or through handleUpiRefundError on failure.
     */
    fun upiRefund(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/phonepeRefund"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        EventLogger.addEvent(getContext()!!, Event.UPI_REFUND_REQUEST, HashMap())
        sp.addString("/phonepeRefund", CommonUtil.getTimeStampinString())
        Timber.d("api call - upiRefund - $url : $data")
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    /**
     * Unlike most request methods here, this one takes a JSONArray, which is serialised to its
     * string form as the request body.
     */
    fun paytmQr(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/PaytmQR"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        EventLogger.addEvent(getContext()!!, Event.PAYTM_QR_REQUEST_SENT, HashMap())
        sp.addString("/PaytmQR", CommonUtil.getTimeStampinString())
        Timber.d("api call - paytmQr - $url : $data")
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,60,60)
    }

    fun sendUpiPaymentStatusTimeout(data: JSONObject) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        // The host is fixed in this method rather than taken from PI_URL, but the session_id is
        // appended in the same way.
        var url = "https://sb-api.shop.example/payment/phonepe/timeout"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        // The timeout event is chosen from the same stored payment choice, with the same five-way
        // fallback.
        if (sp.getString("payment_selected") == "googlepay") {
            EventLogger.addEvent(getContext()!!, Event.GOOGLE_PAY_TIMEOUT_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "bhim") {
            EventLogger.addEvent(getContext()!!, Event.BHIM_TIMEOUT_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "whatsapp") {
            EventLogger.addEvent(getContext()!!, Event.WHATAPP_TIMEOUT_STATUS_REQUEST, HashMap())
        }else
        if (sp.getString("payment_selected") == "truecaller") {
            EventLogger.addEvent(getContext()!!, Event.TRUECALLER_TIMEOUT_STATUS_REQUEST, HashMap())
        }else
        EventLogger.addEvent(getContext()!!, Event.PHONEPE_TIMEOUT_STATUS_REQUEST, HashMap())


        // The timestamp is stored under this path, but no response branch reads this key, so no
        // elapsed time is logged for the reply.
        sp.addString("/payment/phonepe/timeout",CommonUtil.getTimeStampinString())
        Timber.d("$url : $data")
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,20,20)
    }

    /**
     * Posts the status check with a JSONArray body and passes 9 and 9 as its numeric arguments.
     */
    fun paymentStatus(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        var url = "${sp.getString("PI_URL")}/v2/PaytmStatus"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")

        EventLogger.addEvent(getContext()!!, Event.PAYTM_STATUS_REQUEST, HashMap())
        sp.addString("/v2/PaytmStatus", CommonUtil.getTimeStampinString())
        Timber.d("api call - paytmStatus - $url : $data")
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,9,9)
    }

    fun sendPaytmTimeoutStatus(data: JSONArray) {
        sp = SharedPreferenceHelper("Load_cell_data", getContext())
        // Like the UPI timeout, this uses a fixed host. Its reply reaches only the superclass
        // handlers because no branch matches the timeout path.
        var url = "https://sb-api.shop.example/payment/paytm/timeout"
        if (sp.getString("session_id").isNotEmpty())
            url = url + "?session_id=" + sp.getString("session_id")
        EventLogger.addEvent(getContext()!!, Event.PAYTM_TIMEOUT_STATUS_REQUEST, HashMap())
        sp.addString("/payment/paytm/timeout", CommonUtil.getTimeStampinString())
        NetworkCall().postRequest(url, data.toString(), this as BaseModelPresenter,20,20)
    }
}
