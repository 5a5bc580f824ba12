/*
 * Keeps the add-money field in step with a wallet-balance toggle. Checking it subtracts the
 * fragment's walletBalance from the typed amount, and unchecking adds it back.
 */
package com.meltevia.loadcell.Payment.view

import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class AddMoneyCheckedListener(val outer:AddMoneyLayoutRunnable):CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // For example, with a balance of 120, an amount of 500 becomes 380 when checked and
        // returns to 500 when unchecked.
        val addMoneyValue=outer.paymentList.requireView().findViewById<EditText>(R.id.add_money).text.toString().toDouble()
        if(isChecked){
            outer.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(outer.paymentList.df.format(addMoneyValue-outer.paymentList.walletBalance))
        }else{
            outer.paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(outer.paymentList.df.format(addMoneyValue+outer.paymentList.walletBalance))
        }
    }
}
