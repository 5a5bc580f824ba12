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

    private fun otp() = (1000 + java.util.Random().nextInt(9000)).toString()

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

        // login
        route(CONTROLLER, "/getMPIN") { req ->
            if (!knownImei(req)) return@route JSONObject().put("result", false)
            val mobile = req.query["mobile"]!!
            val user = StandIn.user(mobile)
            val mpinEnabled = user.optBoolean("mpin_enabled") && user.optString("mpin").isNotEmpty()
            val pin = if (user.optBoolean("disabled")) "" else if (mpinEnabled) user.getString("mpin") else otp().also {
                user.put("otp", it)
                StandIn.sms(mobile, it)
            }
            JSONObject().put("result", true).put("mpin", pin).put("isMpinEnabled", mpinEnabled)
                .put("type", if (user.optBoolean("new")) "new" else "old")
                .put("enableAutoOtp", user.optString("enable_auto_otp", "0"))
                .put("isVipEnabled", data.getJSONObject("vip_cards").toString().contains(mobile))
                .put("isUserDisabled", user.optBoolean("disabled"))
                .put("vipThreshold", 200)
                .put("offers", user.optJSONArray("offers") ?: org.json.JSONArray())
        }
        route(CONTROLLER, "/getOrderByAccessCode") { req ->
            val code = req.query["access_code"] ?: ""
            val order = data.getJSONObject("access_codes").optJSONObject(code)
            if (!knownImei(req) || order == null || order.optBoolean("used")) {
                return@route JSONObject().put("status", false).put("msg", "Invalid/Expired Access Code")
            }
            order.put("used", true)
            val skus = order.getJSONArray("skus")
            var bill = 0.0
            for (i in 0 until skus.length()) bill += skus.getJSONObject(i).getInt("qty") * skus.getJSONObject(i).getDouble("unit_price")
            val orderId = StandIn.nextOrderId()
            order.put("order_id", orderId)
            JSONObject().put("status", true).put("msg", "").put("data", JSONObject().put("access_code", code)
                .put("proposed_sku_json", skus.toString()).put("order_id", orderId).put("invoice_bill", bill)
                .put("bill_amount", bill).put("mobile", order.getString("mobile")))
        }
        route(CONTROLLER, "/startScan") {
            if (!data.optBoolean("card_reader")) return@route JSONObject().put("status", "False").put("data", JSONObject().put("state", "CARD_NO_READER"))
            val number = StandIn.readCard(20000) ?: return@route JSONObject().put("status", "True").put("data", JSONObject().put("state", "NO_CARD"))
            val card = data.getJSONObject("vip_cards").optJSONObject(number)
                ?: return@route JSONObject().put("status", "True").put("msg", "This card is not valid")
                    .put("data", JSONObject().put("state", "CARD_DETECTED").put("card_number", number).put("mobile", "")
                        .put("info", JSONObject().put("order_id", "").put("door_size", 0).put("active_doors", org.json.JSONArray())))
            val doors = org.json.JSONArray()
            for (i in 0 until data.getJSONArray("doors").length()) data.getJSONArray("doors").getJSONObject(i).let { if (it.getBoolean("enabled")) doors.put(it.getInt("door_id")) }
            JSONObject().put("status", "True").put("data", JSONObject().put("state", "CARD_DETECTED")
                .put("mobile", card.getString("mobile")).put("card_number", number).put("name", card.getString("name"))
                .put("info", JSONObject().put("order_id", StandIn.nextOrderId()).put("door_size", data.getJSONArray("doors").length()).put("active_doors", doors)))
        }

        // the backend
        route(API, "/machine/appCheckServer") { JSONObject().put("success", knownImei(it)) }
        route(API, "/machine/tabConfig") { if (knownImei(it)) data.getJSONObject("tab_config") else JSONObject() }
        route(API, "/machine/setAppVersion") { data.put("app_version", it.json().optString("version")); JSONObject().put("status", true) }
        route(API, "/status/updateTab") { data.put("tab_status", it.json()); JSONObject().put("status", true) }
        route(API, "/banner/getBanners") { req ->
            val banners = JSONObject()
            if (knownImei(req)) for (i in 0 until data.getJSONArray("banners").length()) data.getJSONArray("banners").getString(i).let {
                banners.put(it, "https://$API/banner/images/$it")
            }
            banners
        }
        route(API, "/banner/images/*") { req -> Images.png(req.path) }
        route(API, "/status/uploadLogs") { data.accumulate("uploaded_logs", it.query["type"]); JSONObject().put("status", true) }
    }
}
