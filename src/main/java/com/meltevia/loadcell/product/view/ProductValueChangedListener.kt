/*
 * Handles each step of a product's quantity picker: restarts the fragment's countDownTimer, moves
 * cartCount, invoiceAmount and totalBill by one unit, saves the new quantity and redraws the
 * card's labels by the same rules as the first add. An increment adds the prices the labels show,
 * which are those of the next unit. A decrement subtracts prices recomputed from selectedQuantity,
 * which still holds the quantity before the step.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.view.View
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener

internal class ProductValueChangedListener(private val adapter: ProductListFragment.ProductAdapter, private val holder: ProductListFragment.ProductAdapter.ItemViewHolder, private val offer: Offers?, private val item: ProductItem) : ValueChangedListener {


    override fun valueChanged(value: Int, action: ActionEnum) {
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()
        holder.units_number.value = value
        if (action == ActionEnum.INCREMENT) {
            adapter.fragment.cartCount += 1
            adapter.fragment.invoiceAmount += holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
            adapter.fragment.totalBill += holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
        } else if (action == ActionEnum.DECREMENT) {
            adapter.fragment.cartCount -= 1
            // Removes the offer price when the unit being removed was added below the limit: with
            // allowedQty 2, going from 2 to 1 (selectedQuantity still 2) takes offer.price off,
            // matching the label shown at quantity 1, while 3 to 2 takes selling_price.
            if (offer!=null&&offer.allowedQty>0&&item.selectedQuantity<=offer.allowedQty) {
                adapter.fragment.invoiceAmount -= offer.price
            }else{
                adapter.fragment.invoiceAmount -= item.selling_price
            }
            // Removes what the increment to this unit added: the mrp, or 0 when the mrp label was
            // hidden at the quantity below (the label itself shows the state after this unit).
            adapter.fragment.totalBill -= if (item.mrp == item.selling_price && (offer == null || item.selectedQuantity - 1 >= offer.allowedQty)) 0.0 else item.mrp
        }
        // Set only after the decrement math, which relies on the old quantity.
        item.selectedQuantity = value
        // At 0 the card goes back to showing the add button instead of the picker.
        if (holder.units_number.value == 0) {
            holder.units_add.visibility = View.VISIBLE
            holder.units_number.visibility = View.GONE
        }

        // As on the first add, the price shown is that of the next unit.
        if (offer != null && offer.allowedQty>0 && item.selectedQuantity < offer.allowedQty)
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(offer.price)
        else
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.selling_price)

        if (offer != null && item.selectedQuantity< offer.allowedQty && offer.desc.isNotEmpty() && offer.desc!="null") {
            holder.product_card_rl.background = adapter.fragment.resources.getDrawable(R.drawable.button_border_green, null)
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = offer.desc
        }else if((offer != null && item.selectedQuantity< offer.allowedQty) || item.offer_desc.isEmpty() || item.offer_desc=="null"){
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white, null))
            holder.desc.visibility = View.GONE
        }else{
            holder.product_card_rl.setBackgroundColor(adapter.fragment.resources.getColor(R.color.white, null))
            holder.desc.visibility = View.VISIBLE
            holder.desc.text = item.offer_desc
        }

        // A hidden MRP label holds a formatted 0, so the next increment adds nothing to totalBill.
        if (item.mrp == item.selling_price && (offer==null || item.selectedQuantity>=offer.allowedQty)) {
            holder.mrp.visibility = View.GONE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(0L)
        } else {
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.mrp)
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }


        // Runs last, after the counters and labels are updated.
        adapter.fragment.cartItemCheck()

    }
}
