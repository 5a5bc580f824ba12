/*
 * Shows a card status result in the activity's error panel, then either moves on or retries after
 * a short dot animation. It cancels the fragment's timers, shows the message in error_text1, hides
 * the second text and the try-again button, and picks a tick image or a failure image from status.
 * It then stores a 3000 ms timer with 1000 ms ticks in fragment.timedOutTimer. When that timer
 * finishes, a true status replaces the screen with PickProductFragment, guarded by the
 * dooropenloaded flag, while a false status resets the fragment and polls the card again. In both
 * cases the error panel is then hidden.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.R
import com.meltevia.loadcell.product.view.PickProductFragment

internal class VipCardStatusRunnable(private val fragment: OtpPhoneFragment, private val message: String, private val status: Boolean): Runnable {
    override fun run() {
        fragment.cancelTimers()
        (fragment.activity!! as com.meltevia.loadcell.MainActivity).showError()
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_text1)?.text =
            message
        fragment.activity?.findViewById<TextView>(R.id.error_text2)?.visibility =
            View.INVISIBLE
        fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility =
            View.INVISIBLE
        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility =
            View.VISIBLE

        if (status){
            fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background = fragment.resources.getDrawable(R.drawable.tick3, null)
        }
        else{
            fragment.activity?.findViewById<ImageView>(R.id.error_img)?.background = fragment.resources.getDrawable(R.drawable.empty_verification_failed, null)
        }
        // Cycles 0, 1, 2 and back to 0, so successive ticks show one, two, then three dots.
        var dotCounter = 0

        // Show time out.
        fragment.timedOutTimer =
            object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    (fragment.activity?.findViewById<TextView>(R.id.error_timer))!!.setTextSize(
                        fragment.resources.getDimension(R.dimen._20ssp))
                    when(dotCounter){
                        0->{(fragment.activity?.findViewById<TextView>(R.id.error_timer))?.text = "."
                            dotCounter = 1}
                        1->{(fragment.activity?.findViewById<TextView>(R.id.error_timer))?.text = ".."
                            dotCounter = 2}
                        2->{(fragment.activity?.findViewById<TextView>(R.id.error_timer))?.text = "..."
                            dotCounter = 0}
                    }
                }

                override fun onFinish() {
                    if (status){
                        fragment.cancelTimers()
                        // The flag is set before the replacement, so a later success does not
                        // replace the screen again while the flag stays true.
                        if (fragment.activity != null && !fragment.sp.getBoolean("dooropenloaded")){
                            fragment.sp.addBoolean("dooropenloaded", true )
                            (fragment.activity!! as com.meltevia.loadcell.MainActivity).fragmentReplace(
                                PickProductFragment()
                            )
                        }
                    }
                    else{
                        fragment.reset()
                        fragment.pollScanCard()
                    }

                    // Checked again because the fragment may have lost its activity during the
                    // three seconds.
                    if (fragment.activity != null){
                        (fragment.activity!! as com.meltevia.loadcell.MainActivity).hideError()
                    }
                }
            }.start()
    }
}
