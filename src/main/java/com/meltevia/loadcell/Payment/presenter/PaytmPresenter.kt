/*
 * Pairs each PaytmModel request with a success callback and an error callback. Success callbacks
 * receive the raw response string, which may be null. updateQr and updateStatus cover the Paytm
 * QR, the Upi methods cover UPI QR, status and refund, and the wallet methods cover the OTP,
 * validation and consult steps.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

/**
 * Callbacks of PaytmModel: Paytm QR, UPI QR and the Paytm wallet link.
 */
interface PaytmPresenter : BaseViewPresenter {

    fun updateQr(res: String?)

    fun updateStatus(res: String?)

    fun handleQrError(s: String)

    fun handleStatusError(s: String)

    fun getUpiQRResponse(res: String?)

    fun getUpiStatus(res: String?)

    fun handlUpiQRError(s: String)

    fun handleUpiStatusError(s: String)

    fun getUpiRefundResponse(res: String?)

    fun handleUpiRefundError(res: String?)

    fun getWalletOtpResponse(res: String?)

    fun getValidateOtpResponse(res: String?)

    fun handleWalletOtpError(s: String?)

    fun handleWalletValidateError(s: String?)

    fun getConsultResponse(res: String?)

    fun handleWalletConsultError(s: String?)
}
