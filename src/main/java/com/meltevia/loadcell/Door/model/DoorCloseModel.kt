/*
 * Asks the controller whether one door is closed and forwards the trimmed reply text to a
 * DoorClosePresenter. The url is built from the PI_URL preference and the door id, and NetworkCall
 * answers through handleResponse or handleError.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber

/**
 * Asks the controller whether a door is closed; it answers "True" when it is.
 */
class DoorCloseModel(context: Context, @Transient private val baseViewPresenter: DoorClosePresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    fun sendDoorCloseRequest(doorId: Int) {
        Timber.d("api call - is door $doorId closed")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/isDoorClosed?door_id=" + doorId, this, 30, 30)
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/isDoorClosed")) {
                // trim removes surrounding whitespace such as a trailing newline, so the reply can
                // match "True" exactly.
                baseViewPresenter.updateDoorCloseResponse(response.body!!.string().trim())
            }
        } catch (e: Exception) {
            // A failure while reading the body gets the same callback as a transport error,
            // because this presenter has only one error method.
            baseViewPresenter.handleNetworkError()
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        // Errors for any other url are ignored.
        if (url!!.contains("/isDoorClosed")) {
            baseViewPresenter.handleNetworkError()
        }
    }
}
