// Stand-in for Razorpay Checkout (a billing service; its checkout is the gateway's own web page,
// which cannot be reached here). It opens no page: every payment is answered unpaid, as a payment
// error, to the activity's PaymentResultListener.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    fun open(activity: Activity?, options: JSONObject) {
        val listener = activity as? PaymentResultListener ?: return
        Handler(Looper.getMainLooper()).post {
            listener.onPaymentError(0, JSONObject().put("error", JSONObject().put("description", "Payment not completed")
                .put("amount", options.optInt("amount"))).toString())
        }
    }

    companion object {
        @JvmStatic fun clearUserData(context: Context) {}
        @JvmStatic fun preload(context: Context) {}
    }
}

/** The outcome of a Checkout payment, given to the activity that opened it. */
interface PaymentResultListener {
    fun onPaymentSuccess(paymentId: String?)
    fun onPaymentError(code: Int, response: String?)
}
