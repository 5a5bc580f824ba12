/*
 * Builds the HTTP requests for the setup screen and hands each reply back to SetupPresenter. Every
 * request method reloads the "Load_cell_data" preferences into sp, reads the base address or
 * identifiers it needs, and fires a NetworkCall with this object as the callback. The reply
 * arrives in handleResponse or handleError together with its URL, and both of them pick the
 * presenter callback by matching substrings of that URL. The Pi and camera update checks share the
 * "/isUpdateNeeded" path, so they are told apart by which stored base address the URL contains,
 * and sp must be loaded before any reply arrives.
 */
package com.meltevia.loadcell.Setup.model

import android.content.Context
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import okhttp3.Response
import timber.log.Timber

/**
 * The view presenter is passed to BaseModel as a BaseViewPresenter and is also kept below under
 * its concrete type.
 */
class SetupModel(context: Context, viewPresenter: SetupPresenter) : BaseModel(
    context, viewPresenter as BaseViewPresenter
), BaseModelPresenter {

    @Transient
    private val baseViewPresenter: SetupPresenter = viewPresenter


    //==============================================================================================
    // SETUP MODEL FUNCTIONS
    //==============================================================================================

    lateinit var sp : SharedPreferenceHelper


    /**
     * Firing Get machine id call
     */
    fun getMachineId(){
        Timber.d("api call - Get machine id call")
        // sp is reassigned on every request, so the lateinit sp read by the response handlers is
        // initialized once any request has been sent.
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/getMachineId", this, 60, 10)
    }

    fun getCameraIpAddress(){
        //Firing get camera ip address call
        Timber.d("api call - Get Camera IP Address")
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/getCameraIp", this, 60, 10)
    }

    /**
     * Posts statusData as the request body; the IMEI in the query string comes from preferences
     * rather than from a parameter.
     */
    fun getStatusCapture(statusData : String){
        Timber.d("api call - Status Capture call - $statusData")
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        NetworkCall().postRequest("https://api.vendor.example/status/updateTab?imei=" + sp.getString("imei") + "&type=tab"
            , statusData,
            this, 60, 10)
    }


    /**
     * API to stop camera
     */
    fun stopCamera(){
        Timber.d("api call - Stop camera call")
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/stopCam", this, 60, 10)
    }


    /**
     * Firing PI version check api
     *
     */
    fun piUpdateCheck(){
        Timber.d("api call - piUpdateCheck")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest(sp.getString("PI_URL") + "/isUpdateNeeded", this, 20, 10)
    }

    fun cameraPiUpdateCheck(){
        Timber.d("api call - cameraPiUpdateCheck")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest(sp.getString("camera_url") + "/isUpdateNeeded", this, 20, 10)
    }

    fun getTabConfig(imei: String){
        Timber.d("api call - getTabConfig")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The IMEI comes from the argument here, and sp is still assigned even though the URL does
        // not use it, which keeps it ready for handleResponse.
        NetworkCall().getRequest("https://api.vendor.example/machine/tabConfig?imei=" + imei, this, 5, 5)
    }

    fun checkServer(imei: String){
        Timber.d("api call - checkServer")
        sp = SharedPreferenceHelper("Load_cell_data", context)
        NetworkCall().getRequest("https://api.vendor.example/machine/appCheckServer?imei=" + imei, this, 10, 10)
    }

    /**
     * API to start camera
     */
    fun startCamera(){
        Timber.d("api call - start camera call")
        sp = SharedPreferenceHelper("Load_cell_data" , context)
        // Records a START_CAM event with no extra fields before the request is sent.
        EventLogger.addEvent(context!!, Event.START_CAM, HashMap())
        var url=sp.getString("PI_URL")+"/startCam"+"?order_id="+sp.getString("order_id")
        // session_id is appended only when it is stored as non-empty; for order_id 42 and
        // session_id 7 the URL becomes PI_URL/startCam?order_id=42&session_id=7, otherwise it ends
        // at order_id=42.
        if(sp.getString("session_id").isNotEmpty()){
            url=sp.getString("PI_URL")+"/startCam"+"?order_id="+sp.getString("order_id")+"&session_id="+sp.getString("session_id")
        }
        NetworkCall().getRequest(url, this, 60, 10)
    }


    //==============================================================================================
    // API RESPONSE HANDLER
    //==============================================================================================

    override fun handleResponse(response: Response, url: String?) {
        super.handleResponse(response, url)
        try {
            //Analyse which api responded and call corresponding presenter functions
            if (url!!.contains("/getMachineId")) {
                // The body is read as a string once and passed on unparsed; an OkHttp response
                // body can be consumed only once.
                val res = response.body!!.string()
                baseViewPresenter.updateMachineId(res)
            }
            else if (url.contains("/status/updateTab")) {
                // No body is read for the status update; the presenter is only told that the
                // request finished.
                baseViewPresenter.updateStatusCapture()
            }
            else if (url.contains(sp.getString("PI_URL")) && (url.contains("/isUpdateNeeded"))) {
                // Reached only for an /isUpdateNeeded URL that contains the stored PI_URL; because
                // this branch comes before the camera one, a URL matching both base addresses goes
                // to the Pi callback.
                val res  = response.body!!.string()
                baseViewPresenter.updatePiVerCheck(res)
            }
            else if (url.contains("/getCameraIp")) {
                val res  = response.body!!.string()
                baseViewPresenter.updateGetCameraIp(res)
            }
            else if (url.contains(sp.getString("camera_url")) && (url.contains("/isUpdateNeeded"))) {
                val res  = response.body!!.string()
                baseViewPresenter.updateCameraPiVerCheck(res)
            }
            else if (url.contains("/machine/tabConfig")) {
                val res  = response.body!!.string()
                baseViewPresenter.updateTabConfig(res)
            }
            else if (url.contains("/machine/appCheckServer")) {
                val res  = response.body!!.string()
                baseViewPresenter.updateCheckServer(res)
            }
        }catch (e : Exception){
            // Failures while reading or forwarding a reply for tab config or the server check go
            // to their own presenter handlers instead of the generic error path.
            if (url!!.contains("/machine/tabConfig")){
                baseViewPresenter.handleTabConfigError()
            }
            else if (url.contains("/machine/appCheckServer")){
                baseViewPresenter.handleCheckServer()
            }
            else {
                // Any other failure is turned into its text and routed through handleError, so the
                // same URL matching picks the error callback.
                handleError(e.toString(), url)
            }
        }
    }

    /**
     * Called for failed requests and from the catch block in handleResponse; URLs that match no
     * branch get only the base class handling.
     */
    override fun handleError(error: String?, url: String?) {
        super.handleError(error, url)
        //Analyse which api responded and call corresponding presenter functions
        if (url!!.contains("/getMachineId")) {
            // A failed machine id request is reported to the presenter as the machine being
            // offline.
            baseViewPresenter.handleNetworkError("Machine is offline")
        }
        else if (url.contains(sp.getString("PI_URL")) && (url.contains("/isUpdateNeeded"))) {
            baseViewPresenter.handlePiVerCheckError()
        }
        else if (url.contains("/getCameraIp")) {
            baseViewPresenter.handleGetCameraIpError()
        }
        else if (url.contains(sp.getString("camera_ip")) && (url.contains("/isUpdateNeeded"))) {
            baseViewPresenter.handleCameraPiVerCheckError()
        }
        else if (url.contains("/machine/tabConfig")) {
            baseViewPresenter.handleTabConfigError()
        }
        else if (url.contains("/machine/appCheckServer")) {
            baseViewPresenter.handleCheckServer()
        }
    }
}
