/*
 * Waits for the "initTxn" flag read through fragment.sp while the seconds left show in the error
 * screen's error_timer label. Every tick checks the flag and opens CartFragment once it is true.
 * When time runs out the flag is checked again. If it is still false, an order error is shown with
 * the retry button and timer hidden, and three seconds later the error is hidden and a new
 * ProductListFragment replaces the screen.
 */
package com.meltevia.loadcell.product.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class CartFragmentTimer(private val fragment: ProductListFragment, totalTime:Long, time:Long):CountDownTimer(totalTime,time){
    override fun onFinish() {
        if(fragment.sp.getBoolean("initTxn")){
            (fragment.activity!! as MainActivity).fragmentReplace(CartFragment())
        }else{
            (fragment.activity!! as MainActivity).showError()
            fragment.activity?.findViewById<TextView>(R.id.error_text1)?.setText("Sorry, there was a problem creating your order.\n Please try again later")
            fragment.activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
            fragment.activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.GONE
            object : CountDownTimer(3000, 1000) {
                override fun onFinish() {
                    // The screen may have been left in the meantime.
                    val activity = fragment.activity as? MainActivity ?: return
                    activity.hideError()
                    activity.fragmentReplace(ProductListFragment())
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Whole seconds left, padded to two digits: 7400 ms gives 7, shown as "00 : 07".
        val strSec = String.format("%02d", millisUntilFinished / 1000)

        fragment.activity?.findViewById<TextView>(R.id.error_timer)?.setText("00 : "+strSec)

        if(fragment.sp.getBoolean("initTxn")){
            (fragment.activity!! as MainActivity).hideError()
            (fragment.activity!! as MainActivity).fragmentReplace(CartFragment())
        }
    }
}
