/*
 * Reacts to a new page starting in the Ola WebView. It cancels the transaction timer on the
 * fragment reached through the outer chain, hides the WebView and back button, shows a loader and
 * calls checkStatus ten seconds later.
 */
package com.meltevia.loadcell.Payment.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.meltevia.loadcell.R

class OlaPageStartedRunnable(val page: OlaWebPage):Runnable {
    override fun run() {
        page.outer.outer.outer.ola_transaction_timer!!.cancel()
        page.outer.wv.visibility = View.GONE
        page.outer.outer.outer.requireActivity().findViewById<Button>(R.id.back_btn).visibility = View.GONE
        page.outer.outer.outer.requireActivity().findViewById<ProgressBar>(R.id.webview_loader).visibility = View.VISIBLE
        // poll the transaction status after 10 seconds
        Handler().postDelayed(
            { page.outer.outer.outer.checkStatus() }, 10000)
    }
}
