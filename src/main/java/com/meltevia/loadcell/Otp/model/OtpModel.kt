/*
 * Sends OTP, MPIN, access-code and scan requests to a server whose base URL is read from shared
 * preferences, and passes each result back to an OtpPresenter. Each request method builds a URL,
 * stores the send time under the endpoint path and issues the call with this model as the
 * callback; all of them but getVipCardDetails also log a "request sent" event. handleResponse and
 * handleError choose a branch by the path the URL contains and call the matching presenter update
 * or error method. The sp field is set only by the request methods, so the response handlers rely
 * on one of them having run first on this instance.
 */
package com.meltevia.loadcell.Otp.model

import android.content.Context

import com.google.gson.annotations.SerializedName
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import kotlin.jvm.Transient

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * The presenter is marked transient, so Gson-style serialization of this model covers only otp and
 * status.
 */
class OtpModel(context: Context, @Transient private val baseViewPresenter: OtpPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    @SerializedName("otp")
    var otp: Int = 0

    @SerializedName("status")
    var isStatus: Boolean = false

    lateinit var sp: SharedPreferenceHelper

    /**
     * One map is shared by every response on this instance; each branch overwrites RT and RD
     * before logging, so the event carries only the latest values.
     */
    var map: HashMap<String, Any> = hashMapOf()

    override fun toString(): String {
        return "{otp = \'$otp\'," +
                "status = \'$isStatus\'}"
    }

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        // The base class handles the response first, then this method routes it by URL.
        super.handleResponse(response, url)
        try {
            // RT: time since the request was sent, RD: parsed response
            when {
                // The first branch whose path the URL contains wins; a URL matching none of the
                // paths is ignored with no presenter call.
                url!!.contains("/getMPIN") -> {
                    // If the body is not valid JSON, the JSONException jumps to the catch below,
                    // and the presenter gets the error callback for the same path.
                    val res = JSONObject(response.body!!.string())
                    // The key "/getMPIN" is the same one sendOtpRequest stored its send timestamp
                    // under, so RT is the time between that send and this response.
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getMPIN")
                    map["RD"] = res
                    EventLogger.addEvent(context!!, Event.OTP_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateOtpResponse(res)
                }
                url.contains("/sendRefillOtp") -> {
                    val res = JSONObject(response.body!!.string())
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/sendRefillOtp")
                    map["RD"] = res
                    EventLogger.addEvent(context!!, Event.REFILL_OTP_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateRefillOtpResponse(res)
                }
                url.contains("/getVoiceOtp") -> {
                    val res = JSONObject(response.body!!.string())
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getVoiceOtp")
                    map["RD"] = res
                    EventLogger.addEvent(context!!, Event.IVR_OTP_RESPONSE, map)
                    baseViewPresenter.updateIvrOtpResponse(res)
                }
                url.contains("/mpinOTP") -> {
                    val res = JSONObject(response.body!!.string())
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/mpinOTP")
                    map["RD"] = res
                    // "send_mpin_otp" was saved by sendMpinOtp. If sp was never initialized on
                    // this instance, Kotlin throws UninitializedPropertyAccessException, which the
                    // catch turns into handleMPINOtpError.
                    if (sp.getString("send_mpin_otp") == "otp") {
                        EventLogger.addEvent(context!!, Event.MPIN_OTP_RESPONSE_RECEIVED, map)
                    } else {
                        EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_RESPONSE_RECEIVED, map)
                    }
                    baseViewPresenter.updateMPINOtpResponse(res)
                }
                url.contains("/setMPIN") -> {
                    val res = JSONObject(response.body!!.string())
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/setMPIN")
                    map["RD"] = res
                    // "submit_mpin_call" was saved by submitMPIN; any value other than "submit" is
                    // logged as the reset flow.
                    if (sp.getString("submit_mpin_call") == "submit") {
                        EventLogger.addEvent(context!!, Event.SUBMIT_MPIN_RESPONSE_RECEIVED, map)
                    } else {
                        EventLogger.addEvent(context!!, Event.RESET_SUBMIT_MPIN_RESPONSE_RECEIVED, map)
                    }
                    baseViewPresenter.updateSubmitMPINResponse(res)
                }
                url.contains("/getOrderByAccessCode") -> {
                    val res = JSONObject(response.body!!.string())
                    map["RT"] = CommonUtil.getTimeDifference(context!!, "/getOrderByAccessCode")
                    map["RD"] = res
                    EventLogger.addEvent(context!!, Event.GET_ACCESS_CODE_ORDER_RESPONSE_RECEIVED, map)
                    baseViewPresenter.updateGetAccessCodeData(res)
                }
                url.contains("/startScan") -> {
                    // Unlike the other branches, the scan result is handed over as a raw string,
                    // with no JSON parsing, timing or event.
                    val res = response.body!!.string()
                    baseViewPresenter.updateVipCardResponse(res)
                }
            }
        } catch (e: Exception) {
            // Failures raised anywhere in the try, including inside a presenter update method, are
            // routed to the error callback for the same path as the success branch.
            if (url!!.contains("/getMPIN")) {
                baseViewPresenter.handleOtpError()

            } else if (url.contains("/sendRefillOtp")) {
                baseViewPresenter.handleRefillOtpError()
            } else if (url.contains("/getVoiceOtp")) {
                baseViewPresenter.handleIvrError()
            } else if (url.contains("/mpinOTP")) {
                baseViewPresenter.handleMPINOtpError()
            } else if (url.contains("/setMPIN")) {
                baseViewPresenter.handleSubmitMPINError()
            } else if (url.contains("/getOrderByAccessCode")) {
                baseViewPresenter.handleAccessCodeDataError()
            } else if (url.contains("/startScan")) {
                baseViewPresenter.handleVipCardError()
            }
            e.printStackTrace()
        }
    }


    /**
     * Network-level failures use the same path-to-handler routing as the parse failures in
     * handleResponse, so each request ends in either an update or an error callback.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try {
            if (url!!.contains("/getMPIN")) {
                baseViewPresenter.handleOtpError()

            } else if (url.contains("/sendRefillOtp")) {
                baseViewPresenter.handleRefillOtpError()
            } else if (url.contains("/getVoiceOtp")) {
                baseViewPresenter.handleIvrError()
            } else if (url.contains("/mpinOTP")) {
                baseViewPresenter.handleMPINOtpError()
            } else if (url.contains("/setMPIN")) {
                baseViewPresenter.handleSubmitMPINError()
            } else if (url.contains("/getOrderByAccessCode")) {
                baseViewPresenter.handleAccessCodeDataError()
            } else if (url.contains("/startScan")) {
                baseViewPresenter.handleVipCardError()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unlike the other senders, this method catches and prints any exception, so a failure before
     * the network call gives the presenter no callback.
     */
    fun sendRefillOtpRequest(mobileNo: String) {
        Timber.d("api call - sendRefillOtpRequest $mobileNo")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        try {
            sp.getString("imei")
            var url = sp.getString("PI_URL") + "/sendRefillOtp" + "?mobile=" + mobileNo
            if (sp.getString("session_id").isNotEmpty()) {
                url = "$url&session_id=${sp.getString("session_id")}"
            }
            EventLogger.addEvent(context!!, Event.REFILL_OTP_REQUEST_SENT, hashMapOf())
            // This timestamp is read back through CommonUtil.getTimeDifference in handleResponse
            // to compute RT.
            sp.addString("/sendRefillOtp", CommonUtil.getTimeStampinString())
            // Passing this as the callback sends the result back into handleResponse or
            // handleError.
            NetworkCall().getRequest(url, this, 30, 30)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getVipCardDetails() {
        Timber.d("api call - getVipCardDetails")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // No session_id, imei or event is added for the scan request.
        val url = sp.getString("PI_URL") + "/startScan"
        sp.addString("/startScan", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 60)
    }

    fun sendIvrOTP(mobileNo: String) {
        Timber.d("api call - sendIvrOTP")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/getVoiceOtp" + "?mobile=" + mobileNo
        if (sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.IVR_OTP_REQUEST, hashMapOf())
        sp.addString("/getVoiceOtp", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 15)
    }

    fun sendOtpRequest(mobileNo: String) {
        Timber.d("api call - sendOtpRequest $mobileNo")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The imei is read from preferences and sent along with the mobile number.
        var url = sp.getString("PI_URL") + "/getMPIN" + "?mobile=" + mobileNo + "&imei=" + sp.getString("imei") + "&wallet=1"
        if (sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.OTP_REQUEST_SENT, hashMapOf())
        sp.addString("/getMPIN", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)
    }

    fun sendMpinOtp(phone: String, page: String) {
        Timber.d("api call - sendMpinOtp $phone")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/mpinOTP" + "?mobile=" + phone + "&imei=" + sp.getString("imei")
        if (sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        // The page is saved before sending so that handleResponse can tell the first-time flow
        // from the reset flow. Pages other than "otp" or "mpin_reset_otp" send the request but log
        // no request event.
        sp.addString("send_mpin_otp", page)
        when {
            page == "otp" -> EventLogger.addEvent(context!!, Event.MPIN_OTP_REQUEST_SENT, hashMapOf())
            page == "mpin_reset_otp" -> EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_REQUEST_SENT, hashMapOf())
        }
        sp.addString("/mpinOTP", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)

    }


    fun submitMPIN(data: String, page: String) {
        Timber.d("api call - submitMPIN")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/setMPIN" + "?imei=" + sp.getString("imei")
        if (sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        // Any page other than "submit" is treated as the reset flow, both here and when the
        // response arrives.
        sp.addString("submit_mpin_call", page)
        when {
            page == "submit" -> EventLogger.addEvent(context!!, Event.SUBMIT_MPIN_REQUEST_SENT, hashMapOf())
            else -> EventLogger.addEvent(context!!, Event.RESET_SUBMIT_MPIN_REQUEST_SENT, hashMapOf())
        }
        sp.addString("/setMPIN", CommonUtil.getTimeStampinString())
        // Only this call is a POST; data goes as the request body, while imei and session_id stay
        // in the query string.
        NetworkCall().postRequest(url, data, this, 30, 30)
    }

    fun getAccessCodeOrderData(access_code: String) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The access code and imei go in the query string; the send time is stored under
        // "/getOrderByAccessCode" so the response can be timed.
        var url = sp.getString("PI_URL") + "/getOrderByAccessCode" + "?access_code=" + access_code + "&imei=" + sp.getString("imei")
        if (sp.getString("session_id").isNotEmpty()) {
            url = "$url&session_id=${sp.getString("session_id")}"
        }
        EventLogger.addEvent(context!!, Event.GET_ACCESS_CODE_ORDER_REQUEST_SENT, hashMapOf())
        sp.addString("/getOrderByAccessCode", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this, 30, 30)
    }

}
