// The orders of the stand-in's machine (see StandIn.kt): pricing, payment by the operator's own
// wallet, the vend (the door opens, then closes, and the proposed items are taken from the stock)
// and the sale.
package com.meltevia.stubs

import com.meltevia.stubs.StandIn.data
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps each order in data.orders as a small state machine. Only a neuu_wallet gateway choice
 * marks an order paid, and only a paid order opens. A status poll reports the door open the first
 * time, then closed with the stock taken and the order done on the next poll, unlike a real door.
 * A sale answers only once the order is done.
 */
object Orders {
    private fun orders() = data.getJSONObject("orders")

    /** paid: prepaid (access code) or post-paid (VIP card) orders may open at once. */
    fun register(id: String, user: String, skus: JSONArray = JSONArray(), paid: Boolean = false) {
        orders().put(id, JSONObject().put("user", user).put("skus", skus).put("paid", paid).put("state", "new"))
    }

    private fun product(skuId: Int, door: Int): JSONObject? {
        val products = data.getJSONArray("products")
        return (0 until products.length()).map { products.getJSONObject(it) }
            .firstOrNull { it.getInt("sku_id") == skuId && it.getInt("door_id") == door }
    }

    /** Prices the proposed items from the stock's prices and the user's offers. */
    fun price(body: JSONObject, userId: String): JSONObject {
        val order = orders().optJSONObject(body.optString("orderId")) ?: return JSONObject().put("res", false)
        val offers = data.getJSONObject("users").optJSONObject(userId)?.optJSONArray("offers") ?: JSONArray()
        val proposed = body.optJSONArray("skus") ?: JSONArray()
        val skus = JSONArray()
        var bill = 0.0
        var total = 0.0
        for (i in 0 until proposed.length()) {
            val sku = proposed.getJSONObject(i)
            val product = product(sku.getInt("skuid"), sku.getInt("door_id")) ?: continue
            val qty = minOf(sku.getInt("qty"), product.getInt("quantity"))
            if (qty <= 0) continue
            val unit = product.getDouble("selling_price")
            val offer = (0 until offers.length()).map { offers.getJSONObject(it) }.firstOrNull { it.getString("sku_id") == product.getInt("sku_id").toString() }
            val offerUnits = minOf(qty, offer?.getInt("allowed_qty") ?: 0)
            bill += qty * unit
            // With 3 units at 20.0 and an offer of 15.0 for 2 units, bill is 60.0 and total is
            // 2*15.0 + 1*20.0 = 50.0; total becomes the order's amount.
            total += offerUnits * (offer?.getDouble("offer_price") ?: 0.0) + (qty - offerUnits) * unit
            skus.put(JSONObject().put("name", product.getString("name")).put("sku_total", qty * unit).put("qty", qty)
                .put("image_url", "https://api.vendor.example/products/images/${product.getInt("sku_id")}.png")
                .put("door_id", product.getInt("door_id")).put("unit_price", unit).put("skuid", product.getInt("sku_id"))
                .put("tray_id", product.getInt("tray_id")).put("offer_desc", offer?.getString("offer_desc") ?: ""))
        }
        order.put("skus", skus).put("amount", total)
        return JSONObject().put("res", true).put("skus", skus).put("total_amount", total.toString()).put("bill_amount", bill.toString())
    }

    /** The gateway chosen for the order; the own wallet ("neuu_wallet") pays at once from its balance. */
    fun gateway(query: Map<String, String>): JSONObject {
        val order = orders().optJSONObject(query["order_id"] ?: "") ?: return JSONObject().put("status", false).put("message", "No such order")
        val payment = query["payment"] ?: ""
        order.put("gateway", payment)
        if (payment != "neuu_wallet") return JSONObject().put("status", true)
        val user = StandIn.user(query["user_id"] ?: "")
        val amount = (query["pre_auth"] ?: "0").toDouble()
        if (amount > user.getDouble("wallet_balance") + user.getDouble("post_paid_threshold")) {
            return JSONObject().put("status", false).put("message", "Insufficient wallet balance")
        }
        user.put("wallet_balance", user.getDouble("wallet_balance") - amount)
        order.put("paid", true)
        return JSONObject().put("status", true)
    }

    /** Opens the order's doors, once it is paid; "refill" opens every door for the agent. */
    fun process(orderId: String): JSONObject {
        if (orderId == "refill") {
            val id = StandIn.nextOrderId()
            orders().put(id, JSONObject().put("refill", true).put("state", "open"))
            return JSONObject().put("status", true).put("order_id", id)
        }
        val order = orders().optJSONObject(orderId)
        if (order == null || !order.getBoolean("paid")) return JSONObject().put("status", "False")
        order.put("state", "open")
        return JSONObject().put("status", "True")
    }

    /** The vend: an open door is reported, then found closed on the next call, and the items are taken. */
    fun status(orderId: String): JSONObject {
        val order = orders().optJSONObject(orderId) ?: return JSONObject().put("status", "False")
        when (order.getString("state")) {
            "open" -> {
                order.put("state", "closed")
                val taken = JSONArray()
                val skus = order.getJSONArray("skus")
                for (i in 0 until skus.length()) taken.put(JSONObject().put("name", skus.getJSONObject(i).getString("name")).put("qty", skus.getJSONObject(i).getInt("qty")))
                return JSONObject().put("status", "False")
                    .put("SectionMain", JSONObject().put("Header", "Door open"))
                    .put("SectionStatus", JSONObject().put("Header", "The door is open").put("SubHeader", "Take your items and close the door").put("Note", ""))
                    .put("SectionSKU", JSONObject().put("Header", "Your items").put("skus", taken))
            }
            "closed" -> {
                val skus = order.getJSONArray("skus")
                for (i in 0 until skus.length()) {
                    val sku = skus.getJSONObject(i)
                    product(sku.getInt("skuid"), sku.getInt("door_id"))?.let { it.put("quantity", it.getInt("quantity") - sku.getInt("qty")) }
                }
                order.put("state", "done")
            }
        }
        return JSONObject().put("status", if (order.getString("state") == "done") "True" else "False")
    }

    fun complete(orderId: String): JSONObject {
        val order = orders().optJSONObject(orderId) ?: return JSONObject().put("status", false)
        order.put("state", "done")
        return JSONObject().put("status", true)
    }

    /** The sale of a vended order: what was taken and the amount charged. */
    fun sale(orderId: String): JSONObject {
        val order = orders().optJSONObject(orderId)
        if (order == null || order.getString("state") != "done") return JSONObject().put("status", false)
        val items = JSONArray()
        val skus = order.getJSONArray("skus")
        for (i in 0 until skus.length()) items.put(JSONObject().put("name", skus.getJSONObject(i).getString("name")).put("qty", skus.getJSONObject(i).getInt("qty")))
        return JSONObject().put("status", true).put("items", items).put("bill_amount", order.optDouble("amount", 0.0).toString())
    }
}
