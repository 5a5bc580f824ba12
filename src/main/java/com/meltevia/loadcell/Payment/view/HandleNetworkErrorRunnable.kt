/*
 * Shows the error screen when the payment service can't be reached. It stops the payment list's
 * timers, fills in the error screen and then starts a 5000 ms HandleNetworkErrorTimer with 1000 ms
 * ticks, which is stored in the list's ErrorTimer.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/** The payment service could not be reached: the error screen counts down (HandleNetworkErrorTimer). */
class HandleNetworkErrorRunnable(val paymentList: PaymentList) : Runnable {
    override fun run() {
        paymentList.cancelTimers()
        (paymentList.requireActivity() as MainActivity).showError()
        paymentList.activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to reach the payment service"
        paymentList.activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
        paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
        paymentList.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
        paymentList.activity?.findViewById<ImageView>(R.id.error_img)?.setImageResource(R.drawable.empty_verification_failed)
        paymentList.ErrorTimer = HandleNetworkErrorTimer(this, 5000, 1000).start()
    }
}
