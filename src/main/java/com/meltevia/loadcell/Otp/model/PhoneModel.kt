/*
 * Sends the user's phone number to the /setUserForOrder endpoint and reports the reply to a
 * PhonePresenter. setUserPhone builds a GET URL from shared-preference values, logs a request
 * event, stores a timestamp and starts a NetworkCall with this object as callback; the network
 * layer then calls handleResponse or handleError.
 */
package com.meltevia.loadcell.Otp.model

import android.content.Context
import android.util.Log
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.PhonePresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONException
import java.io.IOException
import java.net.URLEncoder

class PhoneModel(
    context: Context,
    private val baseViewPresenter: PhonePresenter
) : BaseModel(context, baseViewPresenter as BaseViewPresenter?),
    BaseModelPresenter {
    /**
     * Assigned only inside setUserPhone; reading it before that call throws.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Shared across responses, so RT and RD are overwritten on each handled reply.
     */
    var map: HashMap<String, Any> = HashMap<String, Any>()

    @Throws(IOException::class, JSONException::class)
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/setUserForOrder")) {
                Log.d("api call", "set user phone for order response")

                val responseBody: ResponseBody? = response.body
                // A response body can be read only once, so the same text is both logged and
                // passed to the presenter.
                val res = responseBody!!.string()
                // Uses the same key that setUserPhone stored its timestamp under, so this relies
                // on that call having run first for this request.
                map["RT"] = CommonUtil.getTimeDifference(context!!, "/setUserForOrder")
                map["RD"] = res
                EventLogger.addEvent(context!!, Event.SET_USER_PHONE_RESPONSE, map)

                baseViewPresenter.updateUserPhone(res)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            baseViewPresenter.handleNetworkError()
        }
    }

    override fun handleError(err: String?, url: String?) {
        super.handleError(err, url)
        try {
            // Any exception thrown by the presenter here is printed and swallowed.
            baseViewPresenter.handleNetworkError()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setUserPhone(
        phone: String?) {

        sp = SharedPreferenceHelper("Load_cell_data", context)
        // A null phone is sent as an empty user_id; session_id and order_id below are appended
        // only when non-empty.
        var url = "" + sp.getString("PI_URL")+ "/setUserForOrder" + "?user_id=" + URLEncoder.encode(phone.orEmpty(), "UTF-8")

        val session_id = sp.getString("session_id")
        if (session_id.length > 0) {
            url = "$url&session_id="+sp.getString("session_id")
        }

        val order_id = sp.getString("order_id")
        if (order_id.length > 0) {
            url = "$url&order_id="+sp.getString("order_id")
        }

        EventLogger.addEvent(context!!, Event.SET_USER_PHONE_REQUEST, HashMap())

        sp.addString("/setUserForOrder", CommonUtil.getTimeStampinString())
        val networkCall = NetworkCall()
        networkCall.getRequest(url, this as BaseModelPresenter, 20, 20)
    }
}
