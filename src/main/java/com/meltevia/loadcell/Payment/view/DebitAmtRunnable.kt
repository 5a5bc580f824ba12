/*
 * Starts a wallet debit for the amount in the add-money field. It swaps the payment screen for a
 * processing panel and sends the mobile number, order id and amount to lpDebitAmt or olaDebitAmt,
 * chosen by gateway name. It then starts a 60-second DebitAmtTimer that ends in debitFailed.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.webkit.WebView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import org.json.JSONObject

class DebitAmtRunnable(val paymentList:PaymentList,val gateway:String) : Runnable{
    override fun run() {
        // Earlier timers are cancelled first because ErrorTimer is overwritten at the end of run.
        paymentList.cancelTimers()
        val amt=paymentList.requireView().findViewById<EditText>(R.id.add_money).text.toString().toDouble()
        paymentList.requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility=View.GONE
        paymentList.requireView().findViewById<RelativeLayout>(R.id.debit_layout).visibility=View.VISIBLE
        paymentList.requireView().findViewById<TextView>(R.id.debit_text).text = "Processing payment of ₹" + paymentList.df.format(amt)+"."
        paymentList.requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility=View.GONE
        paymentList.requireView().findViewById<RelativeLayout>(R.id.no_item).visibility=View.GONE
        paymentList.requireView().findViewById<WebView>(R.id.ola_web).visibility=View.GONE
        (paymentList.requireActivity() as MainActivity).hideError()
        val data= JSONObject()
        data.put("mobile",paymentList.phone)
        data.put("orderId",paymentList.sp.getString("order_id"))
        data.put("orderAmount",amt)
        // For any gateway other than "lazypay" or "ola", no request is sent, but the panel and the
        // timer are still set up.
        if(gateway.equals("lazypay")){
            paymentList.paymentModel.lpDebitAmt(data.toString())
        }
        else  if(gateway.equals("ola")){
            paymentList.paymentModel.olaDebitAmt(data.toString())
        }

        paymentList.ErrorTimer =DebitAmtTimer(this,60000,1000).start()
    }
}
