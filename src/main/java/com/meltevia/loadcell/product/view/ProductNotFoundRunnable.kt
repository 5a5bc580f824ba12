/*
 * Switches the product screen to its no-item state: hides the error overlay, the product layout
 * and the loader, and shows no_item_found. It then starts a ProductNotFoundTimer of 5000 ms with
 * 1000 ms ticks, handed this runnable and kept in the fragment's timedOutTimer.
 */
package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R

class ProductNotFoundRunnable(private val fragment: ProductListFragment):Runnable{
    override fun run() {
        (fragment.activity!! as MainActivity).hideError()
        fragment.view!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
        fragment.view!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.VISIBLE
        fragment.timedOutTimer = ProductNotFoundTimer(this,5000,1000).start()

    }
}
