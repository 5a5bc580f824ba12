/*
 * Counts down the debit wait on the processing panel and calls debitFailed when the time runs out.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.R

class DebitAmtTimer(val outer:DebitAmtRunnable, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval){
    override fun onTick(millisUntilFinished: Long) {
        // For example, 45300 ms left shows "00: 45 left".
        val strSec = String.format("%02d", millisUntilFinished / 1000)
        outer.paymentList.requireView().findViewById<TextView>(R.id.debit_timer).text = "00: " + strSec +" left"
    }
    override fun onFinish() {
       outer.paymentList.debitFailed()
    }
}
