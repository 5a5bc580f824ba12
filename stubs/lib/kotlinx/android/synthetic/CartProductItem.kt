// Stand-in for Kotlin Android Extensions' synthetic view properties of cart_product_item (see
// Synthetic.kt).
@file:Suppress("PackageDirectoryMismatch")

package kotlinx.android.synthetic.main.cart_product_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.R

/**
 * These getters have non-null types, so an id the view lacks throws here; the plugin's properties
 * give null.
 */
val View.cart_product_item_url: ImageView get() = findViewById(R.id.cart_product_item_url)
val View.cart_product_item_name: TextView get() = findViewById(R.id.cart_product_item_name)
val View.cart_product_item_qty: TextView get() = findViewById(R.id.cart_product_item_qty)
val View.cart_product_item_total_price: TextView get() = findViewById(R.id.cart_product_item_total_price)
