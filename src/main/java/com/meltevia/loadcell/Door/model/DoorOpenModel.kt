/*
 * Asks the controller to open one door for the current order. The request url is built from the
 * PI_URL, order_id and session_id preferences plus the door id and type, and the trimmed reply
 * goes to a DoorOpenPresenter. A body that cannot be read and a transport failure reach different
 * presenter callbacks.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber

/**
 * Asks the controller to open one door for the current order; it answers "True" once open.
 */
class DoorOpenModel(context: Context, @Transient private val baseViewPresenter: DoorOpenPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    fun sendDoorOpenRequest(doorId: Int, type: String) {
        Timber.d("api call - open door $doorId")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Example: door 2, order_id 55 and type t give the PI_URL value followed by
        // /openDoor?door_id=2&order_id=55&type=t.
        var url = sp.getString("PI_URL") + "/openDoor?door_id=" + doorId + "&order_id=" + sp.getString("order_id") + "&type=" + type
        // session_id is added only when the stored value is non-empty, so a request without a
        // session has no empty session parameter.
        if (sp.getString("session_id").isNotEmpty()) {
            url += "&session_id=" + sp.getString("session_id")
        }
        NetworkCall().getRequest(url, this, 30, 30)
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/openDoor")) {
                baseViewPresenter.updateDoorOpenResponse(response.body!!.string().trim())
            }
        } catch (e: Exception) {
            // An exception while reading the body goes to handleOpenDoorError, while a transport
            // error below goes to handleNetworkError.
            baseViewPresenter.handleOpenDoorError()
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        if (url!!.contains("/openDoor")) {
            baseViewPresenter.handleNetworkError()
        }
    }
}
