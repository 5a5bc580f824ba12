// The payment gateways of the stand-in (see StandIn.kt): billing services, so they answer unpaid.
// Eligibility comes from the user's data, OTPs are sent as text messages, QR payloads carry the
// order and amount, timeouts and refunds are recorded, and a payment status is "paid" only for an
// order whose "paid" flag is set, which only a test does.
package com.meltevia.stubs

import com.meltevia.stubs.StandIn.CONTROLLER
import com.meltevia.stubs.StandIn.data
import com.meltevia.stubs.StandIn.route
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's payment routes from StandIn.data. Eligibility comes from the user's lazypay,
 * ola and paytm_wallet fields, OTPs go out by StandIn.sms, and QR and card routes return built
 * strings. Timeouts, refunds and card captures are accumulated into data. Every debit, payment
 * status, card capture and gift-card eligibility answer turns on the order's paid flag, so a
 * payment made in the app never succeeds here, unlike a real gateway.
 */
object Gateways {
    private fun paid(orderId: String?) = data.getJSONObject("orders").optJSONObject(orderId ?: "")?.optBoolean("paid") == true

    /** The first object of a JSON array body, or the body itself. */
    private fun first(req: Req): JSONObject = if (req.body.trim().startsWith("[")) JSONArray(req.body).getJSONObject(0) else req.json()

    private fun record(key: String, req: Req): JSONObject {
        data.accumulate(key, first(req))
        return JSONObject().put("status", true)
    }

    private fun sendOtp(mobile: String, key: String): String {
        // 1000 + nextInt(9000) gives a code from 1000 to 9999. It is stored under key on the user
        // so the matching validate or debit route can compare it.
        val otp = (1000 + java.util.Random().nextInt(9000)).toString()
        StandIn.user(mobile).put(key, otp)
        StandIn.sms(mobile, otp)
        return otp
    }

    private fun debit(req: Req): JSONObject {
        val body = req.json()
        val user = StandIn.user(body.optString("mobile"))
        if (body.has("otp") && body.optString("otp") != user.optString("lazypay_otp")) return JSONObject().put("status", false).put("message", "Invalid OTP")
        val ok = paid(body.optString("orderId"))
        return JSONObject().put("status", ok).put("message", if (ok) "" else "Debit declined")
    }

    private fun qr(gateway: String, order: JSONObject) =
        JSONObject().put("status", true).put("qr", "upi://pay?pa=$gateway@standin&tr=${order.optString("order_id")}&am=${order.optString("amount")}")

    fun install() {
        // pay later
        route(CONTROLLER, "/LazyPayEligibility") { req ->
            val type = StandIn.user(first(req).optString("mobile")).optString("lazypay")
            if (type.isEmpty()) JSONObject().put("status", false) else JSONObject().put("status", true).put("type", type)
        }
        route(CONTROLLER, "/LazyPayInitiate") { req ->
            val mobile = first(req).optString("mobile")
            if (StandIn.user(mobile).optString("lazypay").isEmpty()) return@route JSONObject().put("status", false)
            sendOtp(mobile, "lazypay_otp")
            JSONObject().put("status", true)
        }
        route(CONTROLLER, "/LazyPayDebitAmt") { debit(it) }
        route(CONTROLLER, "/olaEligibility") { req ->
            val user = StandIn.user(first(req).optString("mobile"))
            val type = user.optString("ola")
            if (type.isEmpty()) JSONObject().put("status", false)
            else JSONObject().put("status", true).put("type", type).put("eligible_amt", user.optInt("ola_limit"))
        }
        route(CONTROLLER, "/olaDebit") { req ->
            val body = first(req)
            JSONObject().put("url", "https://pay.example/v1/lc/ola/debit/?order_id=${body.optString("orderId")}&amount=${body.optString("amount")}")
                .put("body", body.toString())
        }
        route(CONTROLLER, "/OlaDebitAmt") { debit(it) }

        // Paytm wallet
        route(CONTROLLER, "/PaytmAutoConsult") { req ->
            when (StandIn.user(req.json().optString("mobile")).optString("paytm_wallet")) {
                "new" -> JSONObject().put("status", true).put("type", "new")
                "repeat" -> JSONObject().put("status", true).put("type", "repeat")
                "low_balance" -> JSONObject().put("status", false).put("type", "repeat")
                else -> JSONObject().put("status", false)
            }
        }
        route(CONTROLLER, "/PaytmAutoSendOtp") { req ->
            val mobile = req.json().optString("mobile")
            JSONObject().put("status", true).put("state", "STATE" + sendOtp(mobile, "paytm_otp").hashCode())
        }
        route(CONTROLLER, "/PaytmAutoValidateOtp") { req ->
            val body = req.json()
            val user = StandIn.user(body.optString("mobile"))
            val otp = user.optString("paytm_otp")
            if (otp.isEmpty() || body.optString("otp") != otp || body.optString("state") != "STATE" + otp.hashCode()) {
                return@route JSONObject().put("status", false)
            }
            user.put("paytm_wallet", "repeat")
            JSONObject().put("status", true)
        }

        // QR payments
        route(CONTROLLER, "/PaytmQR") { req -> qr("paytm", first(req)) }
        route(CONTROLLER, "/v2/PaytmStatus") { req -> JSONObject().put("status", if (paid(first(req).optString("order_id"))) "TXN_SUCCESS" else "PENDING") }
        route("sb-api.shop.example", "/payment/paytm/timeout") { record("paytm_timeouts", it) }
        route(CONTROLLER, "/phonepeQR") { req -> qr(req.json().optString("app", "phonepe"), req.json()) }
        route(CONTROLLER, "/v2/phonepeStatus") { req -> JSONObject().put("status", if (paid(req.json().optString("order_id"))) "SUCCESS" else "PENDING") }
        route("sb-api.shop.example", "/payment/phonepe/timeout") { record("upi_timeouts", it) }
        route(CONTROLLER, "/phonepeRefund") { record("refunds", it) }
        route(CONTROLLER, "/PaytmRefund") { record("refunds", it) }

        // cards
        route(CONTROLLER, "/v2/payByCard") { req ->
            val body = req.json()
            JSONObject().put("status", true).put("url", "https://pay.example/card/?order_id=${body.optString("order_id")}&amount=${body.optString("amount")}")
        }
        route(CONTROLLER, "/deleteCard") { JSONObject().put("status", true) }
        route("sb-api.kiosk.example", "/payment/juspay/v2/captureKioskPayment") { req ->
            data.accumulate("card_captures", JSONObject(req.query))
            JSONObject().put("status", paid(req.query["order_id"]))
        }

        // gift cards, read on the card reader
        route(CONTROLLER, "/qwikcilverInitiate") { req ->
            val body = req.json()
            JSONObject().put("success", data.optBoolean("card_reader")).put("data", JSONObject().put("order_id", body.optString("order_id")))
        }
        route(CONTROLLER, "/qwikcilverReadCard") {
            val number = StandIn.readCard(2000)
            JSONObject().put("status", number != null).put("card_number", number ?: "")
        }
        route(CONTROLLER, "/qwikcilverEligibility") { req ->
            val ok = paid(req.json().optString("order_id"))
            JSONObject().put("status", ok).put("message", if (ok) "" else "Not eligible")
        }
    }
}
