/*
 * Runs the countdown on the error overlay for a HandleNetworkErrorRunnable. When it ends, it
 * cancels the fragment's timers, logs a payment-error event and replaces the payment screen with
 * the setup screen before hiding the overlay.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import java.util.HashMap

class HandleNetworkErrorTimer (val outer:HandleNetworkErrorRunnable,millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval){
    override fun onTick(millisUntilFinished: Long){
        // remaining time updated every second
        val strSec = String.format("%02d", millisUntilFinished / 1000)
        outer.paymentList.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in " + " 00: " + strSec
    }
    override fun onFinish(){
        outer.paymentList.cancelTimers()
        EventLogger.addEvent(outer.paymentList.requireContext(), Event.PAYMENT_ERROR, HashMap())
        (outer.paymentList.requireActivity() as MainActivity).fragmentReplace(SetupFragment())
        (outer.paymentList.requireActivity() as MainActivity).hideError()
    }
}
