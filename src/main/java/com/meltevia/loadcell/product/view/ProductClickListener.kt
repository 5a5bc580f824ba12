/*
 * Handles a tap on a product's add button. For an item whose quantity is not 0, it selects one
 * unit, adds it to the fragment's cart count and totals, and swaps the add button for a picker set
 * to 1. It then redraws the price, offer and MRP labels by the rules ProductValueChangedListener
 * also uses.
 */
package com.meltevia.loadcell.product.view

import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.Toast
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R

internal class ProductClickListener(private val adapter: ProductListFragment.ProductAdapter, private val item: ProductItem, private val holder: ProductListFragment.ProductAdapter.ItemViewHolder, private val offer: Offers?) : View.OnClickListener {

    override fun onClick(view: View) {
        Log.d("add product", "restart timer")
        adapter.fragment.countDownTimer!!.cancel()
        adapter.fragment.countDownTimer!!.start()


        // Quantity 0 only shows a toast; the labels below are still redrawn.
        if(item.quantity != 0){
            item.selectedQuantity = 1
            // Totals are parsed from the labels with the R.string.Rs prefix removed, so they take
            // the prices shown before this tap; a hidden MRP label holds a formatted 0 and adds
            // nothing.
            adapter.fragment.invoiceAmount += holder.prize.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
            adapter.fragment.totalBill += holder.mrp.text.toString().replace(adapter.fragment.resources.getString(R.string.Rs), "").toDouble()
            adapter.fragment.cartCount += 1
            adapter.fragment.cartItemCheck()
            holder.units_add.visibility = View.GONE
            holder.units_number.visibility =  View.VISIBLE
            holder.units_number.value = 1
        }else{
            Toast.makeText(adapter.context, "The product ${item.name} is empty", Toast.LENGTH_SHORT).show()
        }

        // The offer price shows while selectedQuantity is below allowedQty, so the label gives the
        // next unit's price: with allowedQty 2, one selected unit shows offer.price.
        if (offer != null && offer.allowedQty>0 && item.selectedQuantity< offer.allowedQty)
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(offer.price)
        else
            holder.prize.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.selling_price)

        // The green border with offer.desc needs an applicable offer with real text; the item's
        // own offer_desc shows only when no offer applies and it is neither empty nor "null".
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

        if (item.mrp == item.selling_price  && (offer==null || item.selectedQuantity>=offer.allowedQty)) {
            holder.mrp.visibility = View.GONE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(0L)
        } else {
            holder.mrp.visibility = View.VISIBLE
            holder.mrp.text = adapter.fragment.resources.getString(R.string.Rs) + adapter.fragment.df.format(item.mrp)
            holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        }


    }
}
