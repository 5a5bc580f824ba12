/*
 * Fetches the banner list for a page from the backend and passes the raw reply text to a
 * BannerPresenter. getBannerList reads the device imei from the Load_cell_data preferences, logs a
 * request event and sends a GET through NetworkCall. NetworkCall then answers through
 * handleResponse or handleError, and both act only on replies for the getBanners path. A transport
 * error or an exception while reading the body ends in handleGetBannerError.
 */
package com.meltevia.loadcell.Banner.model

import android.content.Context
import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import okhttp3.Response
import timber.log.Timber

/**
 * The banner images of a page: a JSON object of image name to image URL.
 */
class BannerModel(context: Context, @Transient private val baseViewPresenter: BannerPresenter) :
    BaseModel(context, baseViewPresenter), BaseModelPresenter {

    lateinit var sp: SharedPreferenceHelper

    fun getBannerList(page: String) {
        Timber.d("api call - getBannerList")
        // sp is assigned here and not at construction, so code that reads sp must run after
        // getBannerList.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.GET_BANNERS_REQUEST, HashMap())
        NetworkCall().getRequest(
            "https://api.vendor.example/banner/getBanners?imei=" + sp.getString("imei") + "&page=" + page,
            this, 30, 30
        )
    }

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // With a null url, the !! throws inside the try, and the catch reports a banner error.
            if (url!!.contains("/banner/getBanners")) {
                // The body is read once into a string, and that same text is logged and handed to
                // the presenter.
                val res = response.body!!.string()
                EventLogger.addEvent(context!!, Event.GET_BANNERS_DATA, hashMapOf<String, Any>("RD" to res))
                baseViewPresenter.updateGetBannerResponse(res)
            }
        } catch (e: Exception) {
            baseViewPresenter.handleGetBannerError()
        }
    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        if (url!!.contains("/banner/getBanners")) {
            baseViewPresenter.handleGetBannerError()
        }
    }
}
