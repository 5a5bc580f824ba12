/*
 * Callbacks a payment screen implements to receive results of wallet, LP, Ola, stored-card and
 * payment-send requests, mostly as raw response body strings. Methods marked @Throws may raise
 * JSONException while parsing that body.
 */
package com.meltevia.loadcell.Payment.presenter

import com.meltevia.nueecore.basePresenter.BaseViewPresenter

import org.json.JSONException

interface PaymentPresenter : BaseViewPresenter {
	fun updateGetWalletAmtResponse(res: String)
	@Throws(JSONException::class)
	fun updateLpEligibilty(res: String)
	fun updateLpInitiate(res: String?)
	fun updateLpDebitAmt(res: String?)
	fun handleLpDebitAmtError()
	fun handleNetworkError()
	@Throws(JSONException::class)
	fun updateOlaEligibility(res: String?)
	/**
	 * Receives only a Boolean result, not a response body.
	 */
	fun updateOlaLink(res: Boolean)
	fun updateOlaDebitAmt(res: String?)
	fun handleOlaDebitAmtError()
	@Throws(JSONException::class)
	fun updateGetStoredCards(res: String?)
	fun updateSendPaymentResponse(res: String)
	fun updateOlaDebit(res: String?)
}
