/*
 * Handles the payment screen's back button in one of two ways, depending on whether the ola_web
 * WebView is showing. While it is visible, a confirmation dialog is built, and its Yes button goes
 * to OlaCancelConfirmListener. Otherwise the timers are cancelled, a back-press event is logged
 * and the cart screen replaces this one.
 */
package com.meltevia.loadcell.Payment.view

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.product.view.CartFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.Icon
import java.util.HashMap

class BackClickListener(val paymentList: PaymentList):View.OnClickListener {
    override fun onClick(it: View) {
        var webView = paymentList.requireView().findViewById<WebView>(R.id.ola_web)
        // If the lookup returns null or the WebView is hidden, the direct back path below is
        // taken.
        if (webView != null && webView.visibility == View.VISIBLE) {
            FancyAlertDialog.Builder(paymentList.activity)
                .setTitle("Cancel Payment?")
                .setMessage("Are you sure you want to cancel this payment?")
                .setNegativeBtnText("Cancel")
                .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                .setPositiveBtnText("Yes")
                .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                .setAnimation(Animation.POP)
                .isCancellable(false)
                .setIcon(R.drawable.error, Icon.Visible)
                .setBackgroundColor(Color.parseColor("#3C2562"))  //Don't pass R.color.colorvalue
                .OnNegativeClicked(CancelDismissListener(this))
                .OnPositiveClicked(OlaCancelConfirmListener(this))
                .build()

        } else {
            // The fragment's timers are cancelled before navigation, while this fragment is still
            // attached.
            paymentList.cancelTimers()
            EventLogger.addEvent(
                paymentList.requireContext(),
                Event.PAYMENT_BACK_PRESSED,
                HashMap()
            )
            (paymentList.requireActivity() as MainActivity).fragmentReplace(
                CartFragment()
            )
        }
    }
}
