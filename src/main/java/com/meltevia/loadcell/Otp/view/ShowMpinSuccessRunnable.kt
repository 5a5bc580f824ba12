/*
 * Turns the shared error page into a success notice for ResetMpinSetupFragment. run stops the
 * fragment's timers, speaks a confirmation through speakerbox, and sets a tick image and msg on
 * the page. After a 3000 ms Handler delay it hides the page and calls fragment.otpTrue.
 */
package com.meltevia.loadcell.Otp.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

/**
 * The MPIN is set: shows the message for 3 s, then goes on to shopping.
 */
class ShowMpinSuccessRunnable(private val fragment: ResetMpinSetupFragment, private val msg: String) : Runnable {
    override fun run() {
        val activity = fragment.activity!! as MainActivity
        // The timers are cancelled first, so none of them fires while the success page is shown.
        fragment.cancelTimers()
        fragment.speakerbox.play("MPIN set successfully")
        activity.showError()
        activity.findViewById<ImageView>(R.id.error_img).background =
            fragment.resources.getDrawable(R.drawable.tick3, null)
        activity.findViewById<TextView>(R.id.error_text1).text = msg
        activity.findViewById<TextView>(R.id.error_text2).text = ""
        activity.findViewById<Button>(R.id.error_tryagain).visibility = View.INVISIBLE
        activity.findViewById<TextView>(R.id.error_timer).text = ""
        // Handler() binds to the calling thread's Looper, so run must execute on a thread that has
        // one, such as the UI thread.
        Handler().postDelayed({
            activity.hideError()
            fragment.otpTrue()
        }, 3000)
    }
}
