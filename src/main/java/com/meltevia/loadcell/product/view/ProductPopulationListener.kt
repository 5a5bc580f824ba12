package com.meltevia.loadcell.product.view

import android.view.View
import android.widget.TextView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R

/** A row of the pick list: the product's name and the quantity to take. */
class ProductPopulationListener : PopulationListener<ProductItem>() {

    override fun populate(rowPos: Int, item: View?, data: ProductItem) {
        item!!.findViewById<TextView>(R.id.list_product_name).text = data.name
        item.findViewById<TextView>(R.id.list_product_quantity).text = data.quantity.toString()
    }
}
