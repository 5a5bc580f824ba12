// The endpoints of the stand-in (see StandIn.kt), each answering from the request and the state.
package com.meltevia.stubs

import com.meltevia.stubs.StandIn.CAMERA
import com.meltevia.stubs.StandIn.CONTROLLER
import com.meltevia.stubs.StandIn.data
import com.meltevia.stubs.StandIn.route
import org.json.JSONObject

object Routes {
    private const val API = "api.vendor.example"

    private fun knownImei(req: Req) = req.query["imei"] == data.getString("imei")

    fun install() {
        // the machine and its set-up
        route(CONTROLLER, "/ping") { "pong" }
        route(CONTROLLER, "/pingIMEI") { JSONObject().put("IMEI", data.getString("imei")) }
        route(CONTROLLER, "/getMachineId") {
            JSONObject().put("IMEI", data.getString("imei")).put("vendor_phone", data.getString("vendor_phone"))
                .put("camera_ip", data.getString("camera_ip"))
        }
        route(CONTROLLER, "/getCameraIp") { JSONObject().put("success", true).put("camera_ip", data.getString("camera_ip")) }
        route(CONTROLLER, "/isUpdateNeeded") { JSONObject().put("status", data.optInt("pi_update", 0)).put("message", data.optString("pi_update_msg")) }
        route(CAMERA, "/isUpdateNeeded") { JSONObject().put("status", data.optInt("camera_update", 0)).put("message", data.optString("camera_update_msg")) }
        route(CONTROLLER, "/stopCam") { data.put("camera_on", false); JSONObject().put("status", true) }
        route(CONTROLLER, "/startCam") { data.put("camera_on", true); JSONObject().put("status", true).put("order_id", it.query["order_id"]) }

        // the backend
        route(API, "/machine/appCheckServer") { JSONObject().put("success", knownImei(it)) }
        route(API, "/machine/tabConfig") { if (knownImei(it)) data.getJSONObject("tab_config") else JSONObject() }
        route(API, "/machine/setAppVersion") { data.put("app_version", it.json().optString("version")); JSONObject().put("status", true) }
        route(API, "/status/updateTab") { data.put("tab_status", it.json()); JSONObject().put("status", true) }
        route(API, "/status/uploadLogs") { data.accumulate("uploaded_logs", it.query["type"]); JSONObject().put("status", true) }
    }
}
