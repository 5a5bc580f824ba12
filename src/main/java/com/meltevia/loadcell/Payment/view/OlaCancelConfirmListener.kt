/*
 * Runs when the user confirms cancelling the Ola payment. It cancels the timers, logs the
 * cancellation and opens a fresh PaymentList rather than the cart that a plain back press opens.
 */
package com.meltevia.loadcell.Payment.view

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Utils.EventLogger
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import java.util.HashMap

class OlaCancelConfirmListener(val outer: BackClickListener) : FancyAlertDialogListener {
    override fun OnClick() {
        outer.paymentList.cancelTimers()
        EventLogger.addEvent(outer.paymentList.requireContext(), Event.OLA_LINK_CANCELLED, HashMap())
        (outer.paymentList.requireActivity() as MainActivity).fragmentReplace(PaymentList())
    }

}
