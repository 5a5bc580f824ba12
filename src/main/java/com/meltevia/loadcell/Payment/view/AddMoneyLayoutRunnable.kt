/*
 * Fills the add-money amount on the payment screen and keeps it in step with wallet use, fixed
 * top-ups and a typed extra amount. run locks the amount field so only the controls below can
 * change it. It shows the wallet option only when the balance is positive and below the total. The
 * 50, 100 and 200 checkboxes shift the current value up or down in place, while typing an own
 * amount rebuilds the value from scratch. Every value is read through the PaymentList fragment's
 * view, so run must be called after that view exists, since requireView throws otherwise.
 */
package com.meltevia.loadcell.Payment.view

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import com.meltevia.loadcell.R

class AddMoneyLayoutRunnable(val paymentList: PaymentList) : Runnable {

    override fun run() {
        // Disabled so the amount is set only by the listeners registered below, never typed
        // directly.
        paymentList.requireView().findViewById<EditText>(R.id.add_money).isEnabled=false
        //Use Wallet
        if (paymentList.walletBalance>0&&paymentList.walletBalance<paymentList.totalAmount){
            // The wallet option appears only when 0 < balance < total. For example, balance 30 and
            // total 100 shows "Use ₹30 from Tiny Wallet", while a balance of 150 hides the box.
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).visibility= View.VISIBLE
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).text="Use ₹"+paymentList.walletBalance+" from Tiny Wallet"
        }else{
            paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).visibility= View.GONE
        }

        // The range is checked again because the box may keep its checked state while hidden. With
        // the box checked, total 100 and balance 30, the field shows 70; otherwise it shows 100.
        if(paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).isChecked&&paymentList.walletBalance>0&&paymentList.walletBalance<paymentList.totalAmount){
            paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(paymentList.totalAmount-paymentList.walletBalance))
        }else {
            paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(paymentList.totalAmount))
        }

        paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).setOnCheckedChangeListener(AddMoneyCheckedListener(this))

        paymentList.requireView().findViewById<CheckBox>(R.id.add_50).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                var addMoneyValue = paymentList.requireView().findViewById<EditText>(R.id.add_money).text.toString().toDouble()
                if (isChecked){
                    paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue+50))
                }else{
                    paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue-50))
                }

            }
        })

        // Same in-place adjustment as the 50 box, using 100.
        paymentList.requireView().findViewById<CheckBox>(R.id.add_100).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                var addMoneyValue = paymentList.requireView().findViewById<EditText>(R.id.add_money).text.toString().toDouble()
                if (isChecked){
                    paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue+100))
                }else{
                paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue-100))
                }

            }
        })

        // Same in-place adjustment as the 50 box, using 200.
        paymentList.requireView().findViewById<CheckBox>(R.id.add_200).setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                var addMoneyValue = paymentList.requireView().findViewById<EditText>(R.id.add_money).text.toString().toDouble()
                if (isChecked){
                    paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue+200))
                }else{
                    paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(addMoneyValue-200))
                }

            }
        })


        paymentList.requireView().findViewById<EditText>(R.id.add_own_amt).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(amt: CharSequence?, start: Int, before: Int, count: Int) {
                // Recomputes the whole amount rather than adjusting it. For example, with total
                // 100, balance 30 and the wallet box checked, 50 and 200 checked, and "25" typed,
                // the result is 70 + 250 + 25 = 345.
                var amt_to_set=paymentList.totalAmount
                if(paymentList.requireView().findViewById<CheckBox>(R.id.wallet_checkbox).isChecked&&paymentList.walletBalance>0
                    &&paymentList.walletBalance<paymentList.totalAmount){
                    amt_to_set=paymentList.totalAmount-paymentList.walletBalance
                }
                if(paymentList.requireView().findViewById<CheckBox>(R.id.add_50).isChecked){
                    amt_to_set+=50
                }
                if(paymentList.requireView().findViewById<CheckBox>(R.id.add_100).isChecked){
                    amt_to_set+=100
                }
                if(paymentList.requireView().findViewById<CheckBox>(R.id.add_200).isChecked){
                    amt_to_set+=200
                }

                var amount_in_field=0.0
                // Empty or non-numeric text, such as a cleared field, counts as 0 instead of
                // failing.
                try{
                    amount_in_field=amt.toString().toDouble()
                }catch (e:Exception){

                }
                paymentList.requireView().findViewById<EditText>(R.id.add_money).setText(paymentList.df.format(amt_to_set+amount_in_field))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(edt: Editable?) {
                // A lone "0" is cleared from the own-amount field
                if(edt!!.length==1&&edt.toString().equals("0")){
                    // Clearing the text fires onTextChanged again, which recomputes the amount
                    // with a typed value of 0.
                    paymentList.requireView().findViewById<EditText>(R.id.add_own_amt).setText("")
                }
            }
        })
    }
}
