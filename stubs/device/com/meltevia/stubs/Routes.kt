// The endpoints of the stand-in (see StandIn.kt), each answering from the request and the state.
package com.meltevia.stubs

import com.meltevia.stubs.StandIn.CAMERA
import com.meltevia.stubs.StandIn.CONTROLLER
import com.meltevia.stubs.StandIn.data
import com.meltevia.stubs.StandIn.route
import org.json.JSONArray
import org.json.JSONObject

object Routes {
    private const val API = "api.vendor.example"

    private fun knownImei(req: Req) = req.query["imei"] == data.getString("imei")

    private fun door(id: String?): JSONObject? {
        val doors = data.getJSONArray("doors")
        return (0 until doors.length()).map { doors.getJSONObject(it) }.firstOrNull { it.getInt("door_id").toString() == id }
    }

    fun enabledDoors(): JSONArray {
        val doors = JSONArray()
        for (i in 0 until data.getJSONArray("doors").length()) data.getJSONArray("doors").getJSONObject(i).let { if (it.getBoolean("enabled")) doors.put(it.getInt("door_id")) }
        return doors
    }

    private fun doorAction(req: Req, enable: Boolean): JSONObject {
        val door = door(req.query["door_id"]) ?: return JSONObject().put("success", false).put("message", "No door " + req.query["door_id"])
        door.put("enabled", enable)
        return JSONObject().put("success", true).put("message", "")
    }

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
            Orders.register(orderId, order.getString("mobile"), skus, paid = true)
            data.getJSONObject("orders").getJSONObject(orderId).put("amount", bill)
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
            val doors = enabledDoors()
            val orderId = StandIn.nextOrderId()
            Orders.register(orderId, card.getString("mobile"), paid = true)
            JSONObject().put("status", "True").put("data", JSONObject().put("state", "CARD_DETECTED")
                .put("mobile", card.getString("mobile")).put("card_number", number).put("name", card.getString("name"))
                .put("info", JSONObject().put("order_id", orderId).put("door_size", data.getJSONArray("doors").length()).put("active_doors", doors)))
        }

        route(CONTROLLER, "/mpinOTP") { req ->
            if (!knownImei(req)) return@route JSONObject().put("result", false).put("message", "unknown machine")
            val mobile = req.query["mobile"]!!
            val pin = otp()
            StandIn.user(mobile).put("otp", pin)
            StandIn.sms(mobile, pin)
            JSONObject().put("result", true).put("mpin_otp", pin)
        }
        route(CONTROLLER, "/setMPIN") { req ->
            val body = req.json()
            val mpin = body.optString("mpin")
            if (!knownImei(req) || !mpin.matches(Regex("\\d{4}"))) return@route JSONObject().put("result", false)
            StandIn.user(body.getString("mobile")).put("mpin", mpin).put("mpin_enabled", true).remove("new")
            JSONObject().put("result", true)
        }
        route(CONTROLLER, "/getVoiceOtp") { req ->
            val user = StandIn.user(req.query["mobile"]!!)
            if (user.optBoolean("dnd")) JSONObject().put("dnd_status", "active")
            else JSONObject().put("dnd_status", "inactive").also { StandIn.sms(req.query["mobile"]!!, "(voice call) " + user.optString("otp")) }
        }

        route(CONTROLLER, "/sendRefillOtp") { req ->
            val mobile = req.query["mobile"] ?: ""
            if (!data.getJSONObject("agents").has(mobile)) return@route JSONObject().put("result", false)
            val pin = otp()
            StandIn.user(mobile).put("otp", pin)
            StandIn.sms(mobile, pin)
            JSONObject().put("result", true).put("otp", pin).put("refill_id", "REFILL" + System.currentTimeMillis())
        }

        // orders
        route(CONTROLLER, "/initTransaction") { req ->
            val doors = enabledDoors()
            val orderId = StandIn.nextOrderId()
            Orders.register(orderId, req.query["user_id"] ?: "")
            JSONObject().put("status", "true").put("order_id", orderId).put("door_size", data.getJSONArray("doors").length())
                .put("active_payment_gateways", data.getJSONArray("payment_gateways").toString()).put("active_doors", doors)
        }
        route(CONTROLLER, "/getActiveDoors") { enabledDoors() }
        route(CONTROLLER, "/getMachineProducts") {
            val doors = JSONArray()
            val allDoors = data.getJSONArray("doors")
            for (door in (0 until allDoors.length()).map { allDoors.getJSONObject(it).getInt("door_id") }) {
                val products = JSONArray()
                for (i in 0 until data.getJSONArray("products").length()) {
                    val p = data.getJSONArray("products").getJSONObject(i)
                    if (p.getInt("door_id") == door) products.put(JSONObject(p.toString()).put("image", "https://$API/products/images/${p.getInt("sku_id")}.png"))
                }
                doors.put(JSONObject().put("door_id", door).put("products", products))
            }
            JSONObject().put("success", true).put("product_list", doors)
        }
        route(API, "/products/images/*") { req -> Images.png(req.path) }
        route(CONTROLLER, "/updateProposedJson") { req -> Orders.price(req.json(), req.query["userId"] ?: "") }
        route(CONTROLLER, "/updatePaymentGateway") { req -> Orders.gateway(req.query) }
        route(CONTROLLER, "/processOrder") { req -> Orders.process(req.json().getString("order_id")) }
        route(CONTROLLER, "/getOrderStatus") { req -> Orders.status(req.json().getString("order_id")) }
        route(CONTROLLER, "/completeOrder") { req -> Orders.complete(req.json().getString("order_id")) }
        route(CONTROLLER, "/v2/getSale") { req -> Orders.sale(req.json().getString("order_id")) }
        route(CONTROLLER, "/openDoor") { req -> if (door(req.query["door_id"])?.optBoolean("enabled") == true) "True" else "False" }
        route(CONTROLLER, "/isDoorClosed") { "True" }
        route(CONTROLLER, "/enableDoor") { req -> doorAction(req, true) }
        route(CONTROLLER, "/disableDoor") { req -> doorAction(req, false) }
        route(CONTROLLER, "/setUserForOrder") { req ->
            val order = data.getJSONObject("orders").optJSONObject(req.query["order_id"] ?: "")
            if (order == null || req.query["user_id"]?.length != 10) return@route JSONObject().put("status", false)
            order.put("user", req.query["user_id"])
            StandIn.user(req.query["user_id"]!!)
            JSONObject().put("status", true)
        }
        route(CONTROLLER, "/getStoredCards") { req ->
            val cards = StandIn.user(req.query["mobile"] ?: "").optJSONArray("stored_cards")
            JSONObject().put("success", cards != null).put("stored_cards", cards ?: JSONArray())
        }
        route("sb-api.vendor.example", "/user/getWalletAmt") { req ->
            val user = StandIn.user(req.json().getString("mobile"))
            JSONObject().put("status", true).put("data", JSONObject().put("total_balance", user.getDouble("wallet_balance").toString())
                .put("post_paid_threshold", user.getDouble("post_paid_threshold").toString()))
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
        Gateways.install()
        route(API, "/status/uploadLogs") { data.accumulate("uploaded_logs", it.query["type"]); JSONObject().put("status", true) }
    }
}
