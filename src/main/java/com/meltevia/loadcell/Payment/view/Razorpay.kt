/*
 * Shows the outcome screen after a Razorpay checkout, driven by the "rp_status" string kept in the
 * "Load_cell_data" preferences. initVariables builds a five-second countdown, then reads the
 * status and calls paymentError or paymentSuccess. Both hide the toolbar and system bars, reveal
 * the result layout and start the countdown. When the countdown finishes it reads the status again
 * to choose the next fragment. onDestroyView cancels the countdown so its callbacks stop with the
 * view.
 */
package com.meltevia.loadcell.Payment.view

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.razorpay.Checkout

class Razorpay: BaseFragment(){

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun setLayoutId(): Int = R.layout.fragment_razorpay

    lateinit var sp: SharedPreferenceHelper
    private var co: Checkout? = null
    /**
     * Created in initVariables. paymentError and paymentSuccess dereference it with !!, so they
     * must run after that point.
     */
    internal var errorTimer: CountDownTimer? = null

    override fun initVariables(view: View) {

        // 5000 ms in total with a tick each 1000 ms.
        errorTimer=object:CountDownTimer(5000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 3400 ms left gives 3 and shows "00:03 sec left".
                var strSec = String.format("%02d", millisUntilFinished / 1000);
                requireView().findViewById<TextView>(R.id.timed_out_timer).text ="00:"+ strSec + " sec left"
            }

            override fun onFinish() {

                // The status is read again at finish. payment_error goes back to PaymentList,
                // payment_success goes to PickProductFragment, and any other value stays on this
                // screen.
                if(sp.getString("rp_status").equals("payment_error")){
                    (activity!! as MainActivity).fragmentReplace(PaymentList())
                }else if(sp.getString("rp_status").equals("payment_success")){
                    (activity!! as MainActivity).fragmentReplace(PickProductFragment())
                }


            }
        }
        // Must be assigned before the status reads below. The timer reads it too, but only when it
        // finishes, which is later.
        sp=SharedPreferenceHelper("Load_cell_data",context)
        // Any other status value shows neither outcome, and the countdown is never started.
        if(sp.getString("rp_status").equals("payment_error")){
            paymentError()
        }else if(sp.getString("rp_status").equals("payment_success")){
            paymentSuccess()
        }

    }

    fun paymentError(){
        // Posts the view changes to the UI thread, so this can be called off the main thread. It
        // throws if the fragment has no activity.
        activity!!.runOnUiThread {

            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.GONE
            requireView().findViewById<RelativeLayout>(R.id.razorpay_error_layout).visibility=View.VISIBLE
            hideNavigation()
            errorTimer!!.start()
            requireView().findViewById<TextView>(R.id.timeout_text1).text="Payment failed"
            requireView().findViewById<TextView>(R.id.timeout_text1).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.timeout_text2).visibility=View.INVISIBLE
            requireView().findViewById<TextView>(R.id.timed_out_timer).visibility=View.VISIBLE
            requireView().findViewById<Button>(R.id.timer_tryagain).visibility=View.GONE
        }

    }

    /**
     * Same layout as paymentError, but with the success text and the tick image.
     */
    fun paymentSuccess(){
        activity!!.runOnUiThread {
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.GONE
            requireView().findViewById<RelativeLayout>(R.id.razorpay_error_layout).visibility=View.VISIBLE
            hideNavigation()
            errorTimer!!.start()
            requireView().findViewById<TextView>(R.id.timeout_text1).text=resources.getString(R.string.payment_successful)
            requireView().findViewById<TextView>(R.id.timeout_text1).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.timeout_text2).visibility=View.INVISIBLE
            requireView().findViewById<TextView>(R.id.timed_out_timer).visibility=View.VISIBLE
            requireView().findViewById<Button>(R.id.timer_tryagain).visibility=View.GONE

            // A null theme loads the drawable without theme attributes.
            requireView().findViewById<ImageView>(R.id.imageView1).background=resources.getDrawable(R.drawable.tick3,null)
        }
    }
    override fun onDestroyView() {
        // Without this, onTick would call requireView after the view is gone and throw.
        errorTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. A swipe shows them only briefly.
     * The layout flags keep content laid out as if the bars were absent.
     */
    private fun hideNavigation() {
        activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

}
