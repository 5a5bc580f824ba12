/*
 * Drives the three-second reset after a failed debit. Each tick rewrites the error countdown, and
 * on finish the overlay is hidden, the toolbar comes back and setUpPayment rebuilds the payment
 * screen.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class DebitFailedTimer(val outer: DebitFailedRunnable, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval){
    override fun onTick(millisUntilFinished: Long){
        // remaining time updated every second
        val strSec = String.format("%02d", millisUntilFinished / 1000)
        outer.paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in " + " 00: " + strSec
    }
    override fun onFinish(){
        outer.paymentList.cancelTimers()
        (outer.paymentList.requireActivity() as MainActivity).hideError()
        // Undoes the toolbar hiding done in DebitAmtRunnable.
        outer.paymentList.requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        outer.paymentList.setUpPayment()
    }
}
