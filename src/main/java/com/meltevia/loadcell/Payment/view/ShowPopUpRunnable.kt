/*
 * Shows the LazyPay terms from a bundled HTML asset in a dialog and routes the user by their
 * answer. Close stops the timers and calls proceedtoPay(""). Accept stops them and opens
 * lazyPayOtp. A 30-second TermsTimer is tied to the dialog and stored on PaymentList. Any
 * exception is printed, and no dialog appears.
 */
package com.meltevia.loadcell.Payment.view

import android.support.v7.app.AlertDialog
import android.webkit.WebView

import com.meltevia.loadcell.MainActivity

class ShowPopUpRunnable(private val paymentList: PaymentList) : Runnable {

    override fun run() {
        try {
            val webView = WebView(paymentList.context!!)
            webView.loadUrl("file:///android_asset/terms.html")
            var alert: AlertDialog.Builder = AlertDialog.Builder(paymentList.context!!)
            alert.setTitle("        LAZYPAY TERMS AND CONDITIONS")
            alert.setView(webView)
            val dialogBox=alert.create()

            alert.setNegativeButton("Close"
            ) { dialog, id ->
                dialog.cancel()
                dialogBox.dismiss()
                // Assigned right after show below, so it is set by the time either button can be
                // pressed.
                paymentList.lp_transaction_timer!!.cancel()
                paymentList.eligibilityTimer?.cancel()
                paymentList.proceedtoPay("")
            }
            alert.setPositiveButton("Accept"
            ) { dialog, id ->
                dialog.cancel()
                dialogBox.dismiss()
                paymentList.cancelTimers()
                (paymentList.activity!! as MainActivity).fragmentReplace(lazyPayOtp())

            }

            val dialog = alert.show()
            paymentList.lp_transaction_timer = TermsTimer(dialog, 30000,1000).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
