/*
 * Sends card payment and card deletion requests to the payment API and hands their results to the
 * card presenter. Each request method reads the base URL and an optional session id from the
 * "Load_cell_data" preferences, logs a request event, stores a start timestamp under the endpoint
 * path and issues the call with this model as callback. handleResponse and handleError match the
 * URL by path, log elapsed time and body, then call the matching presenter update or error method.
 */
package com.meltevia.loadcell.Payment.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class CardModel(context: Context, @Transient private val baseViewPresenter: CardPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
	lateinit var sp: SharedPreferenceHelper
	/**
	 * Shared by every response and cleared on each one, so it only holds the latest event's data.
	 */
	var map: HashMap<String, Any> = HashMap()
	private val deleteCard = "/deleteCard"

	@Throws(IOException::class, JSONException::class)
	override fun handleResponse(response: Response, url: String?) {
		super.handleResponse(response, url)
		map.clear()
		try {
			when {
				url!!.contains("/v2/payByCard") -> {
					// The body can be read only once, so it is kept in res for both the log and
					// the presenter.
					val res = response.body!!.string()
					// RT / RD: response time and response data of the request
					map["RT"] = CommonUtil.getTimeDifference(context!!, "/v2/payByCard")
					map["RD"] = res
					EventLogger.addEvent(context!!, Event.JUSPAY_WEBVIEW_RESPONSE_RECEIVED, map)
					baseViewPresenter.updatePayByCardResponse(res)
				}
				url.contains(deleteCard) -> {
					val res = response.body!!.string()
					map["ResponseTime"] = CommonUtil.getTimeDifference(context!!, deleteCard)
					map["ResponseData"] = res
					EventLogger.addEvent(context!!, Event.DELETE_CARD_RESPONSE, map)
					baseViewPresenter.updateDeleteCardResponse(res)
				}
			}
		} catch (e: IOException) {
			e.printStackTrace()
			when {
				url!!.contains("/v2/payByCard") -> baseViewPresenter.handlePayByCardError()
				url.contains(deleteCard) -> baseViewPresenter.handleDeleteCardError()
			}
		}
	}

	override fun handleError(error: String?, url: String?) {
		super.handleError(error, url)
		when {
			// payByCard and deleteCard failures reach the presenter; other URLs get just the base
			// handling.
			url!!.contains("/v2/payByCard") -> baseViewPresenter.handlePayByCardError()
			url.contains(deleteCard) -> baseViewPresenter.handleDeleteCardError()
		}

	}

	fun payByCard(data: JSONObject) {
		sp = SharedPreferenceHelper("Load_cell_data", context)
		var url = sp.getString("PI_URL") + "/v2/payByCard"
		var session_id = sp.getString("session_id")
		// Session id starts the query with "?" here because payByCard has no other parameters.
		if (session_id.isNotEmpty()) url += "?session_id=$session_id"
		EventLogger.addEvent(context!!, Event.JUSPAY_WEBVIEW_REQUEST_SENT, HashMap<String, Any>())
		// request start time, read back when the response arrives
		sp.addString("/v2/payByCard", CommonUtil.getTimeStampinString())
		Timber.d("api call - payByCard")
		NetworkCall().postRequest(url, data.toString(), this, 30L, 30L)
	}

	fun deleteCard(cardToken: String) {
		sp = SharedPreferenceHelper("Load_cell_data", context)
		var url = sp.getString("PI_URL") + deleteCard + "?card_token=$cardToken"
		var session_id = sp.getString("session_id")
		// Appended with "&" because card_token already opens the query string.
		if (session_id.isNotEmpty()) url += "&session_id=$session_id"
		EventLogger.addEvent(context!!, Event.DELETE_CARD_REQUEST, HashMap<String, Any>())
		sp.addString(deleteCard, CommonUtil.getTimeStampinString())
		NetworkCall().getRequest(url, this, 30L, 30L)
	}

	fun captureKioskPayment(status: String, orderId: String) {
		sp = SharedPreferenceHelper("Load_cell_data", context)
		var session_id = sp.getString("session_id")
		// Uses a fixed host instead of the PI_URL preference used by the other two requests.
		var url = "https://sb-api.kiosk.example/payment/juspay/v2/captureKioskPayment?order_id=$orderId&status=$status"
		if (session_id.isNotEmpty()) url += "&session_id=$session_id"
		EventLogger.addEvent(context!!, Event.JUSPAY_CAPTURE_REQUEST, HashMap<String, Any>())
		sp.addString("/payment/juspay/v2/captureKioskPayment", CommonUtil.getTimeStampinString())
		NetworkCall().getRequest(url, this, 30L, 30L)
	}

}
