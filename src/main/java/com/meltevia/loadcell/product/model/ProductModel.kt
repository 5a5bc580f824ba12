/*
 * Fetches the machine's product list and its active doors from the base URL stored in preferences,
 * using GET requests. Each raw reply goes to ProductPresenter, chosen by matching the request
 * path. Both request methods record a send time under their path before calling the network. The
 * product call logs both request and response events, while the door call logs only its response.
 * A failed read or network error on the door path calls handleActiveDoors; anything else calls
 * handleNetworkError.
 */
package com.meltevia.loadcell.product.model

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter

import java.io.IOException
import java.util.HashMap

import okhttp3.Response

import timber.log.Timber

class ProductModel(context: Context, private val baseViewPresenter: ProductPresenter) : BaseModel(context, baseViewPresenter), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    /**
     * Reused for both responses, so RT and RD hold whichever reply was logged last.
     */
    var map:HashMap<String,Any> = HashMap()
    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            // Only IOException is caught, so a null url or body throws out of this method. An
            // unmatched path does nothing.
            when{
                url!!.contains("/getMachineProducts") ->{
                    val res = response.body!!.string()

                    // RT: time since the request was sent, RD: raw response
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/getMachineProducts"))
                    map.put("RD", res)
                    EventLogger.addEvent(context!!, Event.GET_MACHINE_PRODUCTS_RESPONSE,map)
                    baseViewPresenter.updateProductList(res)

                }
                url.contains("/getActiveDoors") ->{
                    val res = response.body!!.string()
                    map.put("RT", CommonUtil.getTimeDifference(context!!, "/getActiveDoors"))
                    map.put("RD", res)
                    EventLogger.addEvent(context!!, Event.GET_ACTIVE_DOOR_RESPONSE,map)
                    baseViewPresenter.updateActiveDoors(res)
                }

            }

        } catch (e: IOException) {

            // A failed read gets the same callback as a network error on that path.
            if(url!!.contains("/getActiveDoors")){
                baseViewPresenter.handleActiveDoors()
            } else {
                baseViewPresenter.handleNetworkError()
            }
            e.printStackTrace()

        }

    }

    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        try{
            // A null url throws at !! and is caught below, leaving the presenter without any
            // callback.
            if(url!!.contains("/getActiveDoors"))
            baseViewPresenter.handleActiveDoors()
            else
            baseViewPresenter.handleNetworkError()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    fun getMachineProducts(){
        Timber.d("get Machine ProductItemList call")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        var url = sp.getString("PI_URL") + "/getMachineProducts"
        // The session id is the first query parameter here, hence ? rather than &. Example: a
        // stored "abc" gives <PI_URL>/getMachineProducts?session_id=abc.
        if(sp.getString("session_id")!!.isNotEmpty() && sp.getString("session_id")!!.length >0)
            url+="?session_id="+sp.getString("session_id")
        EventLogger.addEvent(context!!, Event.GET_MACHINE_PRODUCTS_REQUEST,HashMap())
        // request start time, read back by getTimeDifference when the response arrives
        sp.addString("/getMachineProducts", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this,60,60)
    }
    fun getActiveDoors(){
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // No session id or request event is added for this call. The stored send time still lets
        // the response handler report RT.
        var url = sp.getString("PI_URL") + "/getActiveDoors"
        sp.addString("/getActiveDoors", CommonUtil.getTimeStampinString())
        NetworkCall().getRequest(url, this,20,20)

    }
}
