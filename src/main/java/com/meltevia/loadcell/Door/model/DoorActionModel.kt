/*
 * Sends enable and disable commands for a door to the controller, whose base address is the PI_URL
 * preference, and passes the raw JSON reply to a DoorActionPresenter. Both requests share one
 * handleResponse, so it chooses the callback from the request url path. A body that cannot be read
 * gives the error callback for that action, and a transport error gives handleNetworkError.
 */
package com.meltevia.loadcell.Door.model

import android.content.Context
import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber

/**
 * Enables or disables a door on the controller; it answers JSON with success and message.
 */
class DoorActionModel(context: Context, @Transient private val baseViewPresenter: DoorActionPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    fun sendDoorEnable(doorId: Int) {
        Timber.d("api call - enable door $doorId")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The door id goes into the query string unchanged: door 3 gives the PI_URL value followed
        // by /enableDoor?door_id=3.
        NetworkCall().getRequest(sp.getString("PI_URL") + "/enableDoor?door_id=" + doorId, this, 30, 30)
    }

    fun sendDoorDisable(doorId: Int) {
        Timber.d("api call - disable door $doorId")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/disableDoor?door_id=" + doorId, this, 30, 30)
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            if (url!!.contains("/enableDoor")) {
                baseViewPresenter.updateDoorEnable(response.body!!.string())
            } else if (url.contains("/disableDoor")) {
                baseViewPresenter.updateDoorDisable(response.body!!.string())
            }
        } catch (e: Exception) {
            // Any url without /enableDoor, including the disable path, falls to the disable error
            // here.
            if (url!!.contains("/enableDoor")) {
                baseViewPresenter.handleDoorEnableError()
            } else {
                baseViewPresenter.handleDoorDisableError()
            }
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        // Transport errors are not split by path, so enable and disable failures both end in
        // handleNetworkError.
        baseViewPresenter.handleNetworkError()
    }
}
