/*
 * Posts the machine's imei and the app version as JSON to the backend and hands the outcome to the
 * AppCheckPresenter. On a reply, the response body goes to updateSetAppVersion; on failure, the
 * error message or an empty string goes to handleSetAppVersion.
 */
package com.meltevia.loadcell.Settings.model

import android.content.Context
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * Reports the app version running on a machine to the backend.
 */
class AppCheckModel(context: Context, viewPresenter: AppCheckPresenter) : BaseModel(context, viewPresenter),
    BaseModelPresenter {

    /**
     * Typed as AppCheckPresenter so the reply handlers can call its setAppVersion callbacks.
     */
    @Transient
    private val baseViewPresenter: AppCheckPresenter = viewPresenter

    fun setAppVersion(imei: String, version: String) {
        Timber.d("api call - setAppVersion")
        val data = JSONObject()
        data.put("imei", imei)
        data.put("version", version)
        NetworkCall().postRequest("https://api.vendor.example/machine/setAppVersion", data.toString(), this, 10, 10)
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        // The body is read only for this endpoint; a reply for any other URL reaches the base
        // class but no presenter callback.
        if (url!!.contains("/machine/setAppVersion")) {
            baseViewPresenter.updateSetAppVersion(response.body!!.string())
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        if (url!!.contains("/machine/setAppVersion")) {
            // A null error is passed on as an empty string.
            baseViewPresenter.handleSetAppVersion(error ?: "")
        }
    }
}
