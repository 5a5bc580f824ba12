/*
 * Callbacks through which OTP, MPIN, IVR, refill, access-code and VIP-card results are delivered,
 * each paired with a no-argument error handler. Success callbacks receive parsed JSONObject
 * results, except the VIP-card one, which gets nullable raw text.
 */
package com.meltevia.loadcell.Otp.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import org.json.JSONException
import org.json.JSONObject

interface OtpPresenter : BaseViewPresenter {
    fun updateOtpResponse(response: JSONObject)
    fun handleOtpError()
    fun updateSubmitMPINResponse(response: JSONObject)
    fun handleSubmitMPINError()
    @Throws(JSONException::class)
    fun updateIvrOtpResponse(res: JSONObject)
    fun handleIvrError()
    fun updateMPINOtpResponse(response: JSONObject)
    fun handleMPINOtpError()
    fun handleRefillOtpError()
    @Throws(JSONException::class)
    fun updateRefillOtpResponse(response: JSONObject)
    fun updateGetAccessCodeData(response: JSONObject)
    @Throws(JSONException::class)
    fun updateVipCardResponse(res: String?)
    fun handleAccessCodeDataError()
    fun handleVipCardError()
}
