/*
 * Handles a tap on one payment row by recording its position and name on the section's fragment.
 * For an enabled method, it moves the radio check to this row, cancels the payment and eligibility
 * timers and calls proceedtoPay. A disabled method only gets a toast.
 */
package com.meltevia.loadcell.Payment.view

import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import com.meltevia.loadcell.R

class PaymentItemClickListener(val section: PaymentList.PaymentSection, val position:Int,  val payment: PaymentList.Payment, val itemHolder:PaymentList.ItemViewHolder) : View.OnClickListener {
    override fun onClick(it: View) {
        try {
            section.fragment.index = position
            section.fragment.selectedpay = payment.paymentName;
            if (payment.enabled) {
                var rb = itemHolder.rootView.findViewById<RadioButton>(R.id.rb)
                // lastCheckedRB holds the one checked button across all rows, so unchecking it
                // first keeps a single selection.
                if (section.fragment.lastCheckedRB != null) {
                    section.fragment.lastCheckedRB!!.isChecked = false
                }
                section.fragment.lastCheckedRB = rb
                rb.isChecked = true
                section.fragment.payment_timer?.cancel()
                section.fragment.eligibilityTimer?.cancel()
                section.fragment.proceedtoPay(payment.paymentName)
            } else {
                Toast.makeText(section.fragment.context,"You are not eligible to use "+payment.paymentLabel,Toast.LENGTH_LONG).show()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

}
