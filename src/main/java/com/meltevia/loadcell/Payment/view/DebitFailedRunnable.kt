/*
 * Shows the shared error overlay with a payment-failed message, a visible countdown and no
 * try-again button. It then starts a 3-second DebitFailedTimer that restores the payment screen.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class DebitFailedRunnable(val paymentList: PaymentList) : Runnable {
    override fun run() {
        paymentList.cancelTimers()
        (paymentList.requireActivity() as MainActivity).showError()
        // The safe calls skip any of these views that the activity layout lacks.
        paymentList.activity?.findViewById<TextView>(R.id.error_text1)?.text="Payment Failed. Please try other payment method"
        paymentList.activity?.findViewById<TextView>(R.id.error_text2)?.visibility=View.INVISIBLE
        paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.visibility=View.VISIBLE
        paymentList.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility=View.INVISIBLE
        paymentList.activity?.findViewById<ImageView>(R.id.error_img)?.background = paymentList.resources.getDrawable(R.drawable.empty_verification_failed, null)
        // Assigning ErrorTimer replaces the reference to any timer started earlier.
        paymentList.ErrorTimer = DebitFailedTimer(this,3000,1000).start()
    }
}
